/*
 * Fetches the data the main screen needs before that screen opens, and reads any deep link that
 * launched the app. onCreate parses the link, and each onResume or reconnect tap starts a batch of
 * API requests. These cover the session, welcome image, providers, games, programs, mosaic slices
 * and live item, plus the episode of a video link. Callbacks set per-request done flags and call
 * verifyLoadingDone, so the last request to finish triggers finishWarmup. That merges the mosaic,
 * stores everything in SharedCache and loads an ad whose result leads to a banner fragment or
 * straight to MainActivity. Failures that cannot be skipped swap the spinner for a reconnect
 * button.
 */
package br.com.alsavel.gloobplay.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.fragments.BannerAdsFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Provider;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.GsonProvider;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.network.requests.objects.EpisodesByGloboVideosIdRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.MosaicRequestObject;
import br.com.alsavel.gloobplay.network.requests.objects.ProgramsRequestObject;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.GloobPreferences;
import br.com.alsavel.gloobplay.support.ListUtils;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.TimerSingleton;
import br.com.alsavel.gloobplay.support.ui.widget.GloobButton;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.selvoro.player.Player;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Warms up the main data and processes deep links before opening the main
 * activity.
 */
public class DispatcherActivity extends GloobActivity {

	/**
	 * Keys under which finishWarmup stores its results in SharedCache, where the activity opened
	 * next can read them back.
	 */
	public static final String CACHED_GAMES_KEY = "DispatcherActivity.CACHED_GAMES_KEY";
	public static final String CACHED_MOSAIC_KEY = "DispatcherActivity.CACHED_MOSAIC_KEY";
	public static final String CACHED_PROGRAMS_KEY = "DispatcherActivity.CACHED_PROGRAMS_KEY";
	public static final String CACHED_PROVIDERS_KEY = "DispatcherActivity.CACHED_PROVIDERS_KEY";
	public static final String CACHED_LIVE_KEY = "DispatcherActivity.CACHED_LIVE_KEY";
	public static final String CACHED_EPISODE_DEEPLINK_KEY = "DispatcherActivity.CACHED_EPISODE_DEEPLINK_KEY";

	/**
	 * Preference key holding the last welcome image URL the server returned, used as a fallback
	 * when a later request fails.
	 */
	public static final String WELCOME_IMAGE_URL = "DispatcherActivity.WELCOME_IMAGE_URL";
	private static final String TAG = DispatcherActivity.class.getName();
	/**
	 * Program id whose episodes form their own mosaic slice; removeTelecine drops them from the
	 * open and closed slices so they are not shown twice.
	 */
	private static final int TELECINE_ID = 1615;

	private String welcomeImageUrl;
	/**
	 * One flag per request; isLoadingDone needs every one of them to be true before the warm-up
	 * can finish.
	 */
	private boolean welcomeLoadingDone = false;
	private boolean gamesLoadingDone = false;
	private boolean mosaicOpenLoadingDone = false;
	private boolean mosaicClosedLoadingDone = false;
	private boolean mosaicTelecineLoadingDone = false;
	private boolean programsLoadingDone = false;
	private boolean episodesLoadingDone = false;
	private boolean providersLoadingDone = false;
	private boolean ssoLoadingDone = false;
	/**
	 * Starts true so that a launch without a video deep link never waits on it; processDeepLink
	 * clears it only when it actually requests an episode.
	 */
	private boolean episodeDeeplinkLoadingDone = true;
	private List<Game> mGames;
	private List<Episode> mMosaicEpisodesClosed;
	private List<Program> mPrograms;
	/**
	 * Next page to request for programs; getPrograms advances it as pages arrive, so a retry
	 * continues from where loading stopped.
	 */
	private int mProgramsPageIndex = 1;
	private List<Episode> mMosaicEpisodes;
	private List<Episode> mMosaicEpisodesTelecine;
	private List<Episode> mMosaicEpisodesOpen;
	private List<Provider> mProviders;
	private Episode mEpisodeDeepLink;
	/**
	 * Set once the activity pauses or is destroyed; callbacks that arrive later then leave the
	 * views alone and do not open MainActivity.
	 */
	private boolean finished = false;
	/**
	 * How many Telecine items are missing from the four wanted, from 0 to 4; the closed slice asks
	 * for this many extra items to keep the mosaic size.
	 */
	private int additionalClosed = 0;
	private AdView mAdView;
	private GloobButton mReconectButton;
	private LinearLayout mReconectView;
	private ProgressBar mProgressBar;
	private String deepLinkId;
	/**
	 * Stays null when there is no deep link, in which case startMainActivity adds no start extras.
	 */
	private MainActivity.DeepLinkType deepLinkType;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_dispatcher;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset because the same instance may be created again; a stale true here would block
		// finishWarmup.
		finished = false;

		mReconectView = Finder
				.findViewById(this, R.id.activity_dispatcher_reconnect);

		mReconectButton = Finder.findViewById(this,
				R.id.activity_dispatcher_reconnect_button);
		mProgressBar = Finder
				.findViewById(this, R.id.activity_dispatcher_progress);
		mReconectButton.setOnClickListener(reconectButtonClickListener);

		// Tints the button background through a SRC_ATOP color filter, so the drawable's own shape
		// is kept but painted in the menu violet.
		Drawable drawableWrapper = mReconectButton.getBackground();
		drawableWrapper.setColorFilter(ContextCompat.getColor(
				getApplicationContext(), R.color.menu_violet_icons),
				PorterDuff.Mode.SRC_ATOP);
		mReconectButton.setTextColor(ContextCompat.getColor(
				getApplicationContext(), R.color.menu_violet_background));

		// Must run before onResume starts the warm-up, because it may clear
		// episodeDeeplinkLoadingDone; otherwise the other flags could complete first and finish
		// without the episode.
		processDeepLink();
	}

	private void processDeepLink() {
		Intent intent = this.getIntent();
		// Links with this custom scheme carry the first segment as the URI host rather than in the
		// path.
		final String uriScheme = "gloobplayapp";

		Uri intentData = intent.getData();

		// The length check is made on the raw path, before the custom-scheme path is rebuilt;
		// shorter or missing paths leave deepLinkType null and the app opens normally.
		if (intentData != null && intentData.getPath() != null && intentData.getPath().length() >= 6) {

			String path = "";
			if (uriScheme.equals(intentData.getScheme())) {
				path = "/" + intentData.getHost() + intentData.getPath();
			} else {
				// Other schemes drop the first six path characters, so a path such as
				// "/abcde/v/123" also becomes "/v/123".
				path = intentData.getPath().substring(6);
			}

			// The leading slash makes split[0] empty, so "/v/123" gives ["", "v", "123"] and the
			// segments start at index 1.
			String[] split = path.split("/");

			String firstSegment = "";
			String secondSegment = "";
			if (split.length > 1) {
				firstSegment = split[1];
				if (split.length > 2) {
					secondSegment = split[2];
				}
			}

			if (firstSegment == null || firstSegment.trim().equals("")) {
				deepLinkType = MainActivity.DeepLinkType.HOME;
			} else if (firstSegment.equals("v")) {
				deepLinkType = MainActivity.DeepLinkType.VIDEO;
				if (secondSegment != null && !secondSegment.trim().equals("")) {
					try {
						// Parsing and printing again normalizes the id, e.g. "0123" becomes "123";
						// a non-numeric segment throws and drops back to the home screen.
						deepLinkId = Integer.valueOf(secondSegment).toString();
						episodeDeeplinkLoadingDone = false;
						// Sent from onCreate, ahead of the other requests, because its done flag
						// was just cleared.
						getEpisodeDeepLink();
					} catch (Exception e) {
						deepLinkType = MainActivity.DeepLinkType.HOME;
						deepLinkId = null;
					}
				}

			} else if (firstSegment.equals("live")) {
				deepLinkType = MainActivity.DeepLinkType.AO_VIVO;
			} else {
				// Any other first segment is taken as a program identifier and passed on
				// unchanged.
				deepLinkType = MainActivity.DeepLinkType.PROGRAMA;
				deepLinkId = firstSegment;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reruns the full warm-up on each resume; onPause finishes the activity, so a resume
		// normally follows a fresh create.
		startDataWarmUp();
	}

	private final View.OnClickListener reconectButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			startDataWarmUp();
		}
	};

	/**
	 * Shows the spinner and hides the reconnect view, resets the done flags, then starts every
	 * request without waiting for any of them.
	 */
	private void startDataWarmUp() {
		mProgressBar.setVisibility(View.VISIBLE);
		mReconectView.setVisibility(View.GONE);
		// A retry sends the requests again, so their flags from the last try are cleared first.
		// Finished programs are not fetched again, as their page index still points at the last page.
		welcomeLoadingDone = gamesLoadingDone = mosaicOpenLoadingDone = mosaicClosedLoadingDone = false;
		mosaicTelecineLoadingDone = episodesLoadingDone = providersLoadingDone = ssoLoadingDone = false;
		verifySessionExpiration();
		ssoLogin();
		getWelcomeImage();
		getProviders();
		getGames();
		if (!programsLoadingDone) {
			getPrograms(mProgramsPageIndex);
		}
		getMosaicDataOpen(1);
		// The closed mosaic is not requested here: getMosaicDataTelecine starts it once the
		// Telecine count is known.
		getMosaicDataTelecine(1);
		getLiveEpisode();
	}

	private void verifySessionExpiration() {
		// Only an existing session can expire, so the check is skipped when nobody is signed in.
		if (Session.isSignedIn()) {
			Session.checkExpiration();
		}
	}

	private void ssoLogin() {
		// An existing session needs no device login, so its flag is set at once.
		if (Session.isSignedIn()) {
			ssoLoadingDone = true;
			verifyLoadingDone();
		} else {
			// Signs in anonymously with the app's client id and this device's id from the player
			// library.
			String udid = Player.getDeviceData(this).udid;
			GloobApi
					.getForType(RequestType.AUTH)
					.ssoAuth(getResources().getString(R.string.auth_client_id),
							udid, new Callback<Session>() {
								@Override
								public void success(final Session session,
										final Response response) {
									session.startNewSession();

									Profile profile;
									List<Profile> profiles = ProfileManager
											.getAllProfiles();
									// With exactly one profile, that one becomes current. The
									// else-if below only matches an empty list, where a default
									// profile is created. With two or more profiles none is chosen
									// here.
									if (profiles.size() == 1) {
										profile = profiles.get(0);
										ProfileManager
												.setCurrentProfile(profile);
									} else if (profiles.size() <= 1) {
										profile = new Profile();
										profile.setName("Gloob");
										profile.setBirthday(new Date());
										profile.setCreatedByUser(false);
										profile.setCurrentAvatar(AvatarHelper.avatars[0]);
										ProfileManager
												.newCurrentProfile(profile);
									}

									ssoLoadingDone = true;
									verifyLoadingDone();
								}

								@Override
								public void failure(final RetrofitError error) {
									// A failed device login is not fatal: the flag is still set so
									// the warm-up can finish without a session.
									ssoLoadingDone = true;
									verifyLoadingDone();
								}
							});
		}
	}

	private void getWelcomeImage() {
		GloobApi.getForType(RequestType.APPS).welcome(
				GloobApi.getTokenByRequest(RequestType.APPS), new Callback<JsonObject>() {
					@Override
					public void success(final JsonObject json,
							final Response response) {
						// Expects results[0].image; any missing field or empty array throws and
						// falls back to the stored URL.
						try {
							welcomeImageUrl = json.get("results")
									.getAsJsonArray().get(0).getAsJsonObject()
									.get("image").getAsString();
							// Saved so that later launches have an image even when this request
							// fails.
							GloobPreferences
									.getInstance()
									.putString(
											DispatcherActivity.WELCOME_IMAGE_URL,
											welcomeImageUrl);
						} catch (Exception e) {
							welcomeImageUrl = null;
						}
						loadWelcomeImage();
					}

					@Override
					public void failure(final RetrofitError error) {
						loadWelcomeImage();
					}
				});
	}

	private void loadWelcomeImage() {
		// Falls back to the stored URL; the warm-up only fails here when no image URL has ever
		// been saved.
		if (welcomeImageUrl == null) {
			if (GloobPreferences.getInstance().hasKey(
					DispatcherActivity.WELCOME_IMAGE_URL)) {
				welcomeImageUrl = GloobPreferences.getInstance().getString(
						DispatcherActivity.WELCOME_IMAGE_URL);
			} else {
				invalidateRequests("Could not load welcome image");
				return;
			}
		}
		final Uri uri = Uri.parse(welcomeImageUrl);
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
				.setProgressiveRenderingEnabled(true)
				.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
				.build();

		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		// The prefetch runs in the background; the flag below is set without waiting for the image
		// to arrive.
		imagePipeline.prefetchToBitmapCache(request, this);
		welcomeLoadingDone = true;
		verifyLoadingDone();
	}

	private void getProviders() {
		GloobApi.getForType(RequestType.PROVIDERS).providers(
				new Callback<JsonArray>() {
					@Override
					public void success(final JsonArray json,
							final Response response) {
						List<Provider> providers = new ArrayList<Provider>();
						Gson gson = GsonProvider.getGson();
						// The body is a bare JSON array, turned back into text so Gson can map it
						// to a Provider array.
						Provider[] providersArray = gson.fromJson(
								String.valueOf(json), Provider[].class);
						Collections.addAll(providers, providersArray);
						if (mProviders == null) {
							mProviders = new ArrayList<Provider>();
						}
						// Clearing and refilling keeps a single list instance across retries
						// instead of appending duplicates.
						mProviders.clear();
						mProviders.addAll(providers);
						providersLoadingDone = true;
						verifyLoadingDone();
					}

					@Override
					public void failure(final RetrofitError error) {
						invalidateRequests(error.getUrl() + " - "
								+ error.getMessage());
					}
				});
	}

	/**
	 * Called from every completion path; it only moves on once all flags are set, so the order in
	 * which requests finish does not matter.
	 */
	private void verifyLoadingDone() {
		if (isLoadingDone()) {
			finishWarmup();
		}
	}

	private void getGames() {
		GloobApi.getForType(RequestType.APPS).games(
				GloobApi.getTokenByRequest(RequestType.APPS),
				new Callback<JsonObject>() {
					@Override
					public void success(final JsonObject json,
							final Response response) {
						List<Game> games = new ArrayList<Game>();
						Gson gson = GsonProvider.getGson();
						Game[] gamesArray = gson.fromJson(json.get("results")
								.getAsJsonArray().toString(), Game[].class);
						Collections.addAll(games, gamesArray);

						// Sorts by the natural order that Game defines, so Game must be
						// Comparable.
						Collections.sort(games);

						if (mGames == null) {
							mGames = new ArrayList<Game>();
						}
						mGames.clear();
						mGames.addAll(games);
						gamesLoadingDone = true;
						verifyLoadingDone();
					}

					@Override
					public void failure(final RetrofitError error) {
						invalidateRequests(error.getUrl() + " - "
								+ error.getMessage());
					}
				});
	}

	private boolean isLoadingDone() {
		Log.d(TAG, "Loading: welcomeLoadingDone: " + welcomeLoadingDone
				+ " - providersLoadingDone: " + providersLoadingDone
				+ " - gamesLoadingDone: " + gamesLoadingDone
				+ " - mosaicTelecineLoadingDone: " + mosaicTelecineLoadingDone
				+ " - mosaicClosedLoadingDone: " + mosaicClosedLoadingDone
				+ " - mosaicOpenLoadingDone: " + mosaicOpenLoadingDone
				+ " - programsLoadingDone: " + programsLoadingDone
				+ " - episodesLoadingDone: " + episodesLoadingDone
				+ " - ssoLoadingDone: " + ssoLoadingDone
				+ " - episodeDeeplinkLoadingDone: " + episodeDeeplinkLoadingDone);
		// Ten flags in total; a single false keeps the activity on the loading screen.
		return welcomeLoadingDone && providersLoadingDone && gamesLoadingDone
				&& mosaicTelecineLoadingDone && mosaicClosedLoadingDone
				&& mosaicOpenLoadingDone && programsLoadingDone
				&& episodesLoadingDone && ssoLoadingDone && episodeDeeplinkLoadingDone;
	}

	private void getMosaicDataTelecine(final int pageIndex) {
		GloobApi.getForType(RequestType.VOD).mosaicData(
				GloobApi.getTokenByRequest(RequestType.VOD), null,
				TELECINE_ID, pageIndex, new Callback<MosaicRequestObject>() {
					@Override
					public void success(
							final MosaicRequestObject mosaicRequestObject,
							final Response response) {
						if (mosaicRequestObject == null
								|| mosaicRequestObject.getEpisodes() == null) {
							invalidateRequests("Error loading mosaic data");
							return;
						}
						// Page 1 replaces the list, so a retry starts fresh; later pages append.
						if (mMosaicEpisodesTelecine == null || pageIndex == 1) {
							mMosaicEpisodesTelecine = mosaicRequestObject
									.getEpisodes();
						} else {
							mMosaicEpisodesTelecine.addAll(mosaicRequestObject
									.getEpisodes());
						}
						// Pages until four Telecine items are gathered or the server reports no
						// next page.
						if (mosaicRequestObject.getNext() != null
								&& mMosaicEpisodesTelecine.size() < 4) {
							getMosaicDataTelecine(pageIndex + 1);
						} else {
							// A shortfall moves to the closed slice: with one Telecine item,
							// additionalClosed is 4 - 1 = 3 and the closed slice will need 6 + 3 =
							// 9 items.
							if (mMosaicEpisodesTelecine.size() < 4) {
								additionalClosed = 4
										- mMosaicEpisodesTelecine.size();
							} else {
								additionalClosed = 0;
							}

							mosaicTelecineLoadingDone = true;
							verifyLoadingDone();
							// Started only now, because its required size depends on
							// additionalClosed.
							getMosaicDataClosed(1);
						}
					}

					@Override
					public void failure(final RetrofitError error) {
						mosaicTelecineLoadingDone = true;
						// A Telecine failure is not fatal: all four of its places go to closed
						// items, so the closed slice needs 10.
						additionalClosed = 4;
						getMosaicDataClosed(1);
					}
				});
	}

	private void getMosaicDataClosed(final int pageIndex) {
		GloobApi.getForType(RequestType.VOD).mosaicData(
				GloobApi.getTokenByRequest(RequestType.VOD), true, null, pageIndex,
				new Callback<MosaicRequestObject>() {
					@Override
					public void success(
							final MosaicRequestObject mosaicRequestObject,
							final Response response) {
						if (mosaicRequestObject == null
								|| mosaicRequestObject.getEpisodes() == null) {
							invalidateRequests("Error loading mosaic data");
							return;
						}

						// Telecine episodes are removed before counting, so the required size
						// counts only items that will be shown.
						if (mMosaicEpisodesClosed == null || pageIndex == 1) {
							mMosaicEpisodesClosed = removeTelecine(mosaicRequestObject
									.getEpisodes());
						} else {
							mMosaicEpisodesClosed
									.addAll(removeTelecine(mosaicRequestObject
											.getEpisodes()));
						}
						// Six closed items plus whatever the Telecine slice could not supply.
						int requiredItems = 6 + additionalClosed;
						if (mosaicRequestObject.getNext() != null
								&& mMosaicEpisodesClosed.size() < requiredItems) {
							getMosaicDataClosed(pageIndex + 1);
						} else {
							mosaicClosedLoadingDone = true;
							verifyLoadingDone();
						}
					}

					@Override
					public void failure(final RetrofitError error) {
						invalidateRequests(error.getUrl() + " - "
								+ error.getMessage());
					}
				});
	}

	private void getMosaicDataOpen(final int pageIndex) {
		GloobApi.getForType(RequestType.VOD).mosaicData(
				GloobApi.getTokenByRequest(RequestType.VOD), false, null, pageIndex,
				new Callback<MosaicRequestObject>() {
					@Override
					public void success(
							final MosaicRequestObject mosaicRequestObject,
							final Response response) {
						if (mosaicRequestObject == null
								|| mosaicRequestObject.getEpisodes() == null) {
							invalidateRequests("Error loading mosaic data");
							return;
						}
						// Page 1 replaces the list, so a retry does not keep items from the
						// previous attempt.
						if (mMosaicEpisodesOpen == null || pageIndex == 1) {
							mMosaicEpisodesOpen = removeTelecine(mosaicRequestObject
									.getEpisodes());
						} else {
							mMosaicEpisodesOpen
									.addAll(removeTelecine(mosaicRequestObject
											.getEpisodes()));
						}
						// Keeps paging until eight open items remain after filtering, or the
						// server has no next page.
						if (mosaicRequestObject.getNext() != null
								&& mMosaicEpisodesOpen.size() < 8) {
							getMosaicDataOpen(pageIndex + 1);
						} else {
							mosaicOpenLoadingDone = true;
							verifyLoadingDone();
						}
					}

					@Override
					public void failure(final RetrofitError error) {
						invalidateRequests(error.getUrl() + " - "
								+ error.getMessage());
					}
				});
	}

	/**
	 * Returns a new list without episodes whose program id is TELECINE_ID; episodes without a
	 * program are kept.
	 */
	private List<Episode> removeTelecine(final List<Episode> episodes) {
		List<Episode> epRet = new ArrayList<>();
		for (Episode ep : episodes) {
			if (ep.getProgram() != null && ep.getProgram().getId() == TELECINE_ID) {
				continue;
			}
			epRet.add(ep);
		}
		return epRet;
	}

	private void getPrograms(final int pageIndex) {
		GloobApi.getForType(RequestType.VOD).programs(
				GloobApi.getTokenByRequest(RequestType.VOD),
				pageIndex, new Callback<ProgramsRequestObject>() {
					@Override
					public void success(
							final ProgramsRequestObject programsRequestObject,
							final Response response) {
						if (programsRequestObject == null
								|| programsRequestObject.getPrograms() == null) {
							invalidateRequests("Error loading programs");
							return;
						}
						// Pages are appended and never replaced, so the list grows across all
						// pages of one run.
						if (mPrograms == null) {
							mPrograms = new ArrayList<Program>();
						}
						mPrograms.addAll(programsRequestObject.getPrograms());
						if (programsRequestObject.getNext() != null) {
							// The next page comes from the field, not from the argument, so a
							// retry resumes at the page that failed.
							mProgramsPageIndex++;
							getPrograms(mProgramsPageIndex);
						} else {
							programsLoadingDone = true;
							verifyLoadingDone();
						}
					}

					@Override
					public void failure(final RetrofitError error) {
						invalidateRequests(error.getUrl() + " - "
								+ error.getMessage());
					}
				});
	}

	private void getEpisodeDeepLink() {
		// Safe to parse here: processDeepLink only calls this after deepLinkId passed
		// Integer.valueOf.
		GloobApi.getForType(RequestType.VOD).episodeByGloboVideosId(
				GloobApi.getTokenByRequest(RequestType.VOD),
				Integer.valueOf(deepLinkId),
				new Callback<EpisodesByGloboVideosIdRequestObject>() {
					@Override
					public void success(
							final EpisodesByGloboVideosIdRequestObject episodes,
							final Response response) {
						mEpisodeDeepLink = null;
						// Only the first matching result is used.
						if (episodes != null && episodes.getCount() >= 1) {
							mEpisodeDeepLink = episodes.getResults().get(0);
						}
						// A missing or blocked episode turns the link into a plain home start, but
						// the id is still passed to MainActivity.
						if (mEpisodeDeepLink == null || mEpisodeDeepLink.isBlocked()) {
							deepLinkType = MainActivity.DeepLinkType.HOME;
						}
						// Both outcomes set the flag, so a failed lookup never blocks the warm-up.
						episodeDeeplinkLoadingDone = true;
						verifyLoadingDone();
					}

					@Override
					public void failure(final RetrofitError error) {
						mEpisodeDeepLink = null;
						deepLinkType = MainActivity.DeepLinkType.HOME;
						episodeDeeplinkLoadingDone = true;
						verifyLoadingDone();
					}
				}
		);
	}

	private Episode mLiveEpisode;
	private void getLiveEpisode() {
		GloobApi.getForType(RequestType.VOD).livePlayer(
				GloobApi.getTokenByRequest(RequestType.VOD),
				new Callback<JsonObject>() {
					@Override
					public void success(final JsonObject json,
							final Response response) {
						// Reads items[0]; the id may be JSON null and is then left unset, while
						// image, id_globo_videos and title must all be present.
						JsonObject live = json.get("items").getAsJsonArray()
								.get(0).getAsJsonObject();
						mLiveEpisode = new Episode();
						if (!live.get("id").isJsonNull()) {
							mLiveEpisode.setId(live.get("id").getAsInt());
						}
						mLiveEpisode.setImage(live.get("image").getAsString());
						mLiveEpisode.setVideoId(live.get("id_globo_videos")
								.getAsInt());
						mLiveEpisode.setTitle(live.get("title").getAsString());
						mLiveEpisode.setLive(true);
						episodesLoadingDone = true;
						verifyLoadingDone();
					}

					@Override
					public void failure(final RetrofitError error) {
						invalidateRequests(error.getUrl() + " - "
								+ error.getMessage());
					}
				});
	}

	/**
	 * Public so that BannerAdsFragment, which receives this activity, can call it when the banner
	 * ends.
	 */
	public void startMainActivity() {
		TimerSingleton.getInstance().setStartForDialog();
		Intent intent = new Intent(this, MainActivity.class);
		if (deepLinkType != null) {
			// The deep link type goes by its enum name, which MainActivity can map back with
			// valueOf.
			intent.putExtra(MainActivity.START_AT_INTENT, deepLinkType.name());
			if (deepLinkId != null) {
				intent.putExtra(MainActivity.START_AT_INTENT_ID, deepLinkId);
			}
		}
		startActivity(intent);
		overridePendingTransition(R.anim.fadeout, R.anim.fadein);
		// Finishing removes this activity from the back stack, so Back from MainActivity does not
		// return to the loading screen.
		finish();
	}

	private void invalidateRequests(final String error) {
		Log.e(TAG, error);
		// After the activity is finished a late failure is only logged, because the views are no
		// longer shown.
		if (!finished) {
			mReconectView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * This builds the final mosaic of 6 + additionalClosed closed items, 4 - additionalClosed
	 * Telecine items and 8 open items, which is 18 in total; a slice the server cannot fill keeps
	 * the items it has. Closed items merge with Telecine first, and the result merges with the
	 * open items.
	 */
	private void mergeMosaicEpisodes() {
		// Each slice is first cut to its own size; the slices the merges then combine decide the
		// final order.
		mMosaicEpisodes = new ArrayList<>();
		int requiredItems = 6 + additionalClosed;
		mMosaicEpisodesOpen = mMosaicEpisodesOpen.subList(0, Math.min(8, mMosaicEpisodesOpen.size()));
		mMosaicEpisodesClosed = mMosaicEpisodesClosed.subList(0, Math.min(requiredItems, mMosaicEpisodesClosed.size()));
		try {
			// subList throws when the Telecine list is null (its request failed) or shorter than 4
			// - additionalClosed; the slice is then passed on as null.
			mMosaicEpisodesTelecine = mMosaicEpisodesTelecine.subList(0,
					4 - additionalClosed);
		} catch (Exception e) {
			mMosaicEpisodesTelecine = null;
		}
		List<Episode> tmp = ListUtils.mergeEpisodeLists(mMosaicEpisodesClosed,
				mMosaicEpisodesTelecine);
		mMosaicEpisodes = ListUtils.mergeEpisodeLists(tmp, mMosaicEpisodesOpen);
	}

	private void finishWarmup() {
		// Prevents work after the activity has paused or been destroyed.
		if (!finished) {
			// Store main data on cache before opening the main activity
			mergeMosaicEpisodes();
			SharedCache.getInstance().storeList(
					DispatcherActivity.CACHED_PROVIDERS_KEY, mProviders,
					Provider.class);
			SharedCache.getInstance().storeList(
					DispatcherActivity.CACHED_GAMES_KEY, mGames, Game.class);
			SharedCache.getInstance().storeList(
					DispatcherActivity.CACHED_MOSAIC_KEY, mMosaicEpisodes,
					Episode.class);
			SharedCache.getInstance().storeList(
					DispatcherActivity.CACHED_PROGRAMS_KEY, mPrograms,
					Program.class);
			SharedCache.getInstance().storeObject(
					DispatcherActivity.CACHED_LIVE_KEY, mLiveEpisode,
					Episode.class);
			SharedCache.getInstance().storeObject(
					DispatcherActivity.CACHED_EPISODE_DEEPLINK_KEY,
					mEpisodeDeepLink, Episode.class);

			mAdView = new AdView(getApplicationContext());
			mAdView.setAdUnitId(getString(R.string.ad_unit_id));

			// Masks out the screen-size bits of screenLayout so they can be compared with the size
			// constants.
			int screenSize = getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;

			// Large and extra-large screens get a 750x450 banner; all other sizes get 435x290.
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				mAdView.setAdSize(new AdSize(750, 450));
			} else {
				mAdView.setAdSize(new AdSize(435, 290));
			}

			AdRequest adRequest = new AdRequest.Builder().build();
			// Loading is started before the listener is set below.
			mAdView.loadAd(adRequest);

			AdListener adListener = new AdListener() {
				@Override
				public void onAdFailedToLoad(final int i) {
					super.onAdFailedToLoad(i);
					// Failed - just move forward
					if (!finished) {
						Log.d("AdListenerCustom",
								"Skipping to MainActivity because failed to load Ad");
						startMainActivity();
					}
				}

				@Override
				public void onAdLoaded() {
					// Successfully loaded ad banner
					try {
						if (!finished) {
							changeToFragment(
									R.id.activity_dispatcher_container,
									BannerAdsFragment.newInstance(mAdView,
											DispatcherActivity.this), false);
						}
					} catch (IllegalStateException e) {
						// the fragment transaction may fail when the activity
						// can no longer commit it
						Log.w("AdListenerCustom",
								"Skipping to MainActivity because failed to change fragment");
						startMainActivity();
					}
				}
			};

			mAdView.setAdListener(adListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, for example pressing Home, ends the activity instead of leaving it waiting;
		// pending callbacks then see finished and stop.
		finished = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also set here in case the activity is destroyed without a pause reaching this class.
		finished = true;
	}

}
