/*
 * Plays one video episode inside the activity and surrounds it with the episode's details, related
 * videos and a next-episode panel. The episode comes from intent extras, or is fetched by id while
 * a progress dialog shows; only then does setupInterface fill the views and start the ad player.
 * When the ad controller reports that content may resume, setupPlayer builds the content Player
 * and the next-episode panel. After that, the player's event listener, scroll position, lifecycle
 * callbacks and inherited timers decide when to play, pause, show the controls and send tracking
 * events.
 */
package br.com.alsavel.gloobplay.activities;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.fragments.GamesShortcutFragment;
import br.com.alsavel.gloobplay.fragments.NextEpisodeFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.player.AdVideoPlayer;
import br.com.alsavel.gloobplay.player.GloobAdVideoPlayer;
import br.com.alsavel.gloobplay.player.VideoPlayerController;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobPreviousArrowButton;
import br.com.alsavel.gloobplay.support.ui.widget.GloobSquareButtonGames;
import br.com.alsavel.gloobplay.support.ui.widget.GloobSquareButtonInfo;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;
import br.com.alsavel.gloobplay.support.ui.widget.PlayerScrollView;
import br.com.alsavel.gloobplay.support.ui.widget.RelatedVideoThumb;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.selvoro.player.ErrorData;
import com.selvoro.player.Player;
import com.selvoro.player.listeners.EventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlayerActivity extends PlayerBaseActivity {
    /**
     * Intent extra keys read in onCreate; the next-video and related-video listeners write the
     * first three back into the current intent when relaunching this activity.
     */
    public final static String EPISODES_LIST_EXTRA_KEY = "PlayerActivity.EPISODES_LIST_EXTRA_KEY";
    public final static String EPISODE_EXTRA_KEY = "PlayerActivity.EPISODE_EXTRA_KEY";
    public final static String EPISODE_RELATED_VIDEOS_TITLE_KEY = "PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY";
    /**
     * When this extra is true, onCreate reads only EPISODE_ID_EXTRA_KEY and fetches the episode
     * over the network instead of reading it from the extras.
     */
    public final static String EPISODE_SHOULD_LOAD_KEY = "EPISODE_SHOULD_LOAD_KEY";
    public final static String EPISODE_ID_EXTRA_KEY = "EPISODE_ID_EXTRA_KEY";
    /**
     * Bundle key used to carry activityIsPaused across activity recreation.
     */
    private static final String SAVED_INSTANCE_ISPAUSED_KEY = "PlayerActivity.SAVED_INSTANCE_ISPAUSED_KEY";
    /**
     * Shared-preferences key that stays true (the default when absent) until the first onPlayReady
     * stores false, so the first-play event is sent once per installation.
     */
    protected static final String SHAREDEPREFERENCES_FIRSTPLAY_KEY = "PlayerActivity.SHAREDEPREFERENCES_FIRSTPLAY_KEY";

    private ViewGroup mAdUIContainer;
    /**
     * Non-null only while the ad phase runs; onContentResume sets it to null, so onPause and
     * onResume stop forwarding pause and resume to the ad UI afterwards.
     */
    protected VideoPlayerController mVideoPlayerController;
    private AdVideoPlayer mAdVideoPlayer;

    private LinearLayout mPlayerHolder;
    private SimpleDraweeView mProgramThumb;
    private GloobTextView mProgramName;
    private GloobTextView mEpisodeName;
    private GloobTextView mProgramDescription;
    private PlayerScrollView mScrollView;
    private View mButtonsHolder;
    private GloobPreviousArrowButton mBackButton;
    private GloobSquareButtonInfo mAboutButton;
    private GloobSquareButtonGames mGamesButton;
    private LinearLayout mRelatedVideosHolder;
    private HorizontalScrollView mRelatedVideosScroll;
    private GloobTextView mOtherVideosTitle;
    /**
     * Looked up by the same view id as mAdVideoPlayer, so both fields refer to one view seen
     * through two types.
     */
    private GloobAdVideoPlayer videoView;
    private RelativeLayout mPlayerLayout;
    /**
     * Stays null when getNextEpisode finds no next episode; timerTaskSpecific checks for null
     * before toggling its visibility.
     */
    private RelativeLayout nextEpisodeLayout;
    /**
     * Set once the 90% mark is tracked; it keeps the completion event to at most one per activity
     * instance, and onDestroy sends the stop event only while it is still false.
     */
    private boolean alreadySendCompletionEvent;

    private String mRelatedVideosTitle;
    private List<Episode> mEpisodes;
    private Episode nextEpisode;
    private boolean activityIsPaused = false;
    /**
     * True after onCompletion and false again on onPlay; the scroll listener reads it so that
     * scrolling back to the top does not restart a finished video.
     */
    private boolean isCompleted = false;
    private boolean isInitiated = false;
    private boolean firstPlay = false;
    private boolean shouldLoadEpisode;
    private ProgressDialog mDialog;
    private SharedPreferences firstPlayPreferences;
    /**
     * Screen size in pixels captured in onCreate; used to size the player holder and passed to
     * fixVideoLayout.
     */
    private int screenHeight;
    private int screenWidth;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_player;
    }

    @Override
    protected String getVideoVodOrLive() {
        // Tells the base activity that this player shows on-demand content.
        return "vod";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display size is read before any views are set up, because setupInterface and
        // setupPlayer size the player from these two fields.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenHeight = size.y;
        this.screenWidth = size.x;

        firstPlayPreferences = GloobApplication.application().getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", MODE_PRIVATE);
        // Reads the per-installation first-play flag; onPlayReady clears it in the same
        // preferences file.
        firstPlay = firstPlayPreferences.getBoolean(SHAREDEPREFERENCES_FIRSTPLAY_KEY, true);

        if (savedInstanceState != null) {
            activityIsPaused = savedInstanceState.getBoolean(SAVED_INSTANCE_ISPAUSED_KEY, false);
        }

        Intent extras = getIntent();

        // Two launch modes. Without the flag, the episode, playlist and title come from the extras
        // and the UI is built at once. With it, only an id (0 when absent) is read, and
        // setupInterface runs later, in the fetch callback.
        shouldLoadEpisode = extras.getBooleanExtra(EPISODE_SHOULD_LOAD_KEY, false);
        if (!shouldLoadEpisode) {
            mEpisode = extras.getParcelableExtra(EPISODE_EXTRA_KEY);
            mEpisodes = extras.getParcelableArrayListExtra(EPISODES_LIST_EXTRA_KEY);
            mRelatedVideosTitle = extras.getStringExtra(EPISODE_RELATED_VIDEOS_TITLE_KEY);
            setupInterface();
        } else {
            int episodeId = extras.getIntExtra(EPISODE_ID_EXTRA_KEY, 0);
            mDialog = new ProgressDialog(this, R.style.AppTheme_SearchDialog);
            mDialog.show();
            getEpisodeById(episodeId);
        }

        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    /**
     * Fetches one episode asynchronously. On success the dialog closes, mEpisode is set, the
     * search event is tracked with the loaded data, and the UI is built. On failure the activity
     * closes without building any views.
     */
    private void getEpisodeById(int episodeId) {
        GloobApi.getForType(RequestType.VOD).episodeById(GloobApi.getTokenByRequest(RequestType.VOD), episodeId, new Callback<Episode>() {
            @Override
            public void success(Episode episode, Response response) {
                mDialog.dismiss();
                mEpisode = episode;
                TrackManager.getInstance().trackEvent(searchEpisodeEvent);
                setupInterface();
            }

            @Override
            public void failure(RetrofitError error) {
                mDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the paused flag so onCreate can restore it after recreation.
        outState.putBoolean(SAVED_INSTANCE_ISPAUSED_KEY, activityIsPaused);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.pause();
        }

        if (mVideoPlayerController != null) {
            // Pause the AdUI.
            mVideoPlayerController.pause();
        }

        activityIsPaused = true;
        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(timerTaskTrackEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared just above, so the check below resumes playback whenever a content
        // player exists.
        this.activityIsPaused = false;
        if (mVideoPlayerController != null) {
            // Resume the AdUI.
            mVideoPlayerController.resume();
        }

        if (mPlayer != null && !activityIsPaused) {
            this.mPlayer.play();
        }

        // Reposts the inherited timers removed in onPause, restarting the next-panel checks and
        // the view tracking.
        sendTimeEvent();

        sendTimeEventForTracking();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop; a START_PLAYING local
        // broadcast resumes the content player while the activity is visible.
        this.mBroadcastManager.registerLocalBroadcastReceiver(startPlayingReceiever, BroadcastManager.Action.START_PLAYING);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlayer != null) {
            // Stopping the player here ends content playback whenever the activity leaves the
            // screen.
            this.mPlayer.stop();
        }
        this.mBroadcastManager.unregisterLocalBroadcastReceiver(startPlayingReceiever);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A stop event is sent on destruction only when the video never reached the 90% completion
        // mark.
        if (!alreadySendCompletionEvent) {
            TrackManager.getInstance().trackEvent(videoStopEvent, "vod");
        }
    }

    /**
     * Requires mEpisode to be set. It binds the views and click listeners, shows the program's
     * image, title and description when a program exists, and then starts the ad player before
     * building the related-video row.
     */
    private void setupInterface() {
        mPlayerHolder = Finder.findViewById(this, R.id.activity_player_player_holder);
        mProgramThumb = Finder.findViewById(this, R.id.activity_player_program_img);
        mProgramName = Finder.findViewById(this, R.id.activity_player_details_program_info_name);
        mProgramDescription = Finder.findViewById(this, R.id.activity_player_details_program_info_description);
        mEpisodeName = Finder.findViewById(this, R.id.activity_player_details_program_info_ep);

        mOtherVideosTitle = Finder.findViewById(this, R.id.activity_player_other_videos_title);
        mRelatedVideosHolder = Finder.findViewById(this, R.id.activity_player_videos_holder);
        mRelatedVideosScroll = Finder.findViewById(this, R.id.activity_player_related_videos_scroll);
        mScrollView = Finder.findViewById(this, R.id.activity_player_scroll_view);
        mScrollView.setScrollChangesListener(scrollListener);

        mButtonsHolder = Finder.findViewById(this, R.id.activity_player_buttons_holder);
        mBackButton = Finder.findViewById(this, R.id.activity_player_bt_back);
        mAboutButton = Finder.findViewById(this, R.id.activity_player_bt_info);
        mGamesButton = Finder.findViewById(this, R.id.activity_player_bt_games);
        mAboutButton.setOnClickListener(aboutClickListener);
        mGamesButton.setOnClickListener(gamesClickListener);
        mBackButton.setOnClickListener(backButtonClickListener);

        findViewById(R.id.activity_player_details_see_characters).setOnClickListener(programClickListener);

        Program program = mEpisode.getProgram();
        if (program != null) {
            int width = (int) getResources().getDimension(R.dimen.player_image_thumb_width);
            int height = (int) getResources().getDimension(R.dimen.player_image_thumb_height);

            if(program.getImage() != null) {
                // The image is decoded at the thumbnail's dimension size with progressive
                // rendering. FULL_FETCH lets it load from the network, and the old controller is
                // passed so the view's controller can be reused.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(program.getImage()))
                        .setResizeOptions(new ResizeOptions(width, height))
                        .setProgressiveRenderingEnabled(true)
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(mProgramThumb.getController())
                        .setImageRequest(request)
                        .build();
                mProgramThumb.setController(controller);
            }
            mProgramName.setText(program.getTitle());
            mProgramDescription.setText(program.getDescription());
        }

        // The holder takes the full screen size from onCreate, so the video fills the first screen
        // and the details below appear only after scrolling.
        mPlayerHolder.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));

        mEpisodeName.setText(mEpisode.getTitle());
        // The ad player starts first; the content Player is created later, from the ad callback.
        setupAdPlayer();
        setupRelatedVideos();
    }

    /**
     * Sizes the next-episode panel from drawable dimensions. Example: a 300 px tall background
     * with a 16 px margin gives thumbHeight 300 - 32 = 268. With podium dimensions of 160x90,
     * thumbWidth is 268 * 160 / 90 = 476 after integer division.
     */
    private void setupNextVideo() {
        nextEpisode = getNextEpisode();

        if (nextEpisode != null) {
            nextEpisodeLayout = Finder.findViewById(this, R.id.activity_player_next);
            nextEpisodeLayout.setOnClickListener(nextVideoClickListener);

            // The same options object serves both decodes; only the second decode sets
            // inTargetDensity.
            BitmapFactory.Options o = new BitmapFactory.Options();

            Bitmap bmpBackground = BitmapFactory.decodeResource(getResources(),
                    R.drawable.player_next, o);


            // A view's own id is matched first in findViewById, so this lookup returns
            // nextEpisodeLayout itself, and its width becomes the background bitmap width.
            RelativeLayout background = Finder.findViewById(nextEpisodeLayout, R.id.activity_player_next);
            ViewGroup.LayoutParams params_background = background.getLayoutParams();
            params_background.width = bmpBackground.getWidth();

            int defaultMargin = (int) getResources().getDimension(R.dimen.default_margin);

            int pWidth = (int) getResources().getDimension(R.dimen.podium_thumb_width);
            int pHeight = (int) getResources().getDimension(R.dimen.podium_thumb_height);

            //utilizo a altura da imagem de fundo, menos a margem superior e inferior.
            int thumbHeight = bmpBackground.getHeight() - defaultMargin * 2;
            // Keeps the podium thumbnail's aspect ratio at the reduced height; the multiplication
            // comes before the division so that integer truncation happens only once.
            int thumbWidth = thumbHeight * pWidth / pHeight;

            ThumbNetworkImageView nextEpisodeImage = Finder.findViewById(nextEpisodeLayout, R.id.activity_player_next_ep);
            nextEpisodeImage.setEpisode(nextEpisode, ThumbNetworkImageView.DetailsVisibility.INVISIBLE);
            nextEpisodeImage.setDetailsVisibility(View.GONE);

            ViewGroup.LayoutParams params_image = nextEpisodeImage.getLayoutParams();
            params_image.height = thumbHeight;
            params_image.width = thumbWidth;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            o.inTargetDensity = metrics.densityDpi;
            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.bt_play_next, o);
            int w = bmp.getWidth();
            RelativeLayout playBtContainer = Finder.findViewById(nextEpisodeLayout,
                    R.id.activity_player_next_bt_container);
            ViewGroup.LayoutParams params = playBtContainer.getLayoutParams();
            // The button container is wider than the thumbnail by half the play-button bitmap's
            // width.
            params.width = params_image.width + (w / 2);

            GloobTextView programName = Finder.findViewById(nextEpisodeLayout, R.id.activity_player_next_program);
            // An episode without a program gets an empty program label instead of a null
            // dereference.
            programName.setText(nextEpisode.getProgram() != null ? nextEpisode.getProgram().getTitle() : "");

            GloobTextView episodeName = Finder.findViewById(nextEpisodeLayout, R.id.activity_player_next_ep_label);
            episodeName.setText(nextEpisode.getTitle());

            ImageButton nextButton = Finder.findViewById(nextEpisodeLayout, R.id.activity_player_next_background);
            nextButton.setOnClickListener(nextVideoClickListener);
        }
    }

    /**
     * Matches episodes by id. Example: for the list [A, B, C] with C playing, i = 2 and 3 >= 3, so
     * A is returned. When the current episode is missing, the first episode is returned. With a
     * null or empty list the result is null, and the next-episode panel is not built.
     */
    private Episode getNextEpisode() {
        //encontra o proximo vídeo da lista de vídeos.
        //Encontrado o último vídeo da playlist, vai para a primeira da mesma playlist.
        if (mEpisodes != null && mEpisodes.size() > 0) {
            for (int i = 0; i < mEpisodes.size(); i++) {
                Episode ep = mEpisodes.get(i);
                if (ep.getId() == mEpisode.getId()) {
                    return ((i + 1) >= mEpisodes.size()) ? mEpisodes.get(0) : mEpisodes.get(i + 1);
                }
            }
            return mEpisodes.get(0);
        }
        return null;
    }

    /**
     * Adds one thumbnail per episode, tagging each with its list index for
     * relatedVideosClickListener. It sums the measured widths of the thumbnails before the first
     * one whose id matches the current episode. Example: with 200 px thumbnails and the current
     * episode at index 2, the row scrolls to 400. When nothing matches, the sum covers every
     * thumbnail.
     */
    private void setupRelatedVideos() {
        if (mEpisodes != null && mEpisodes.size() > 0) {
            if (mRelatedVideosTitle != null) {
                mOtherVideosTitle.setText(mRelatedVideosTitle);
            }
            int currentVideoThumbPostion = 0;
            boolean shouldStopIncrement = false;
            for (int i = 0; i < mEpisodes.size(); i++) {
                Episode ep = mEpisodes.get(i);
                RelatedVideoThumb thumb = new RelatedVideoThumb(this, ep);
                thumb.setDetails(ep.isBlocked());
                thumb.setTag(i);
                thumb.setOnClickListener(relatedVideosClickListener);
                mRelatedVideosHolder.addView(thumb);
                if (ep.getId() != mEpisode.getId() && !shouldStopIncrement) {
                    // measure(0, 0) passes unspecified size specs, so each thumbnail reports its
                    // natural width before layout.
                    thumb.measure(0, 0);
                    currentVideoThumbPostion += thumb.getMeasuredWidth();
                } else {
                    shouldStopIncrement = true;
                }
            }

            final int scrollToValue = currentVideoThumbPostion;
            // Scrolling is posted so it runs after the row is laid out; before layout the scroll
            // view has no content width to scroll within.
            mRelatedVideosScroll.post(new Runnable() {
                @Override
                public void run() {
                    mRelatedVideosScroll.scrollTo(scrollToValue, 0);
                }
            });
        } else {
            // Without a playlist, both the title and the row are hidden.
            mOtherVideosTitle.setVisibility(View.GONE);
            mRelatedVideosHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the ad phase. The back button stays hidden while an ad plays. onAdLoaded and
     * onContentPause show the ad container in place of the player holder. onContentResume builds
     * the content player, hides the ad views and drops the controller reference.
     */
    private void setupAdPlayer() {

        mAdVideoPlayer = (AdVideoPlayer)findViewById(R.id.sampleVideoPlayer);
        mAdUIContainer = (ViewGroup)findViewById(R.id.videoPlayerWithAdPlayback);
        videoView = (GloobAdVideoPlayer)findViewById(R.id.sampleVideoPlayer);

        mBackButton.setVisibility(View.GONE);

        VideoPlayerController.AdPlayerCallback adPlayerCallback = new VideoPlayerController.AdPlayerCallback() {

            @Override
            public void onContentResume() {

                setupPlayer();
                mAdUIContainer.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                mPlayerHolder.setVisibility(View.VISIBLE);
                mVideoPlayerController = null;

            }

            @Override
            public void onContentPause() {
                mPlayerHolder.setVisibility(View.GONE);
                mAdUIContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                mPlayerHolder.setVisibility(View.GONE);
                mAdUIContainer.setVisibility(View.VISIBLE);
            }
        };

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        // The ad container's height is set to the full display height in pixels, matching the
        // full-screen player holder.
        mAdUIContainer.getLayoutParams().height = height;

        // Initialize the VPC.
        mVideoPlayerController =
                new VideoPlayerController(this, mAdVideoPlayer, mAdUIContainer,
                        getString(R.string.ad_ui_lang), getString(R.string.ad_tag_url));

        mVideoPlayerController.setAdPlayerCallback(adPlayerCallback);
        // Starts ad playback for the episode's video id, passing the program title or an empty
        // string when there is no program.
        mVideoPlayerController.play(mEpisode.getVideoId(), mEpisode.getProgram() != null ? mEpisode.getProgram().getTitle() : "");
    }

    /**
     * Runs from onContentResume. It creates the Player for the episode's video id and attaches it
     * to a new centred container. Before attaching, it adds the session's access token and
     * slugified provider name, but only when a user is signed in and has at least one profile.
     */
    private void setupPlayer() {
        RelativeLayout playerView = new RelativeLayout(this);
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        playerView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        playerView.setVerticalGravity(Gravity.CENTER_VERTICAL);
        this.mPlayer = new Player(mEpisode.getVideoId());
        if (Session.isSignedIn() && ProfileManager.hasAnyProfile()) {
            this.mPlayer.setAuthenticationToken(Session.getCurrentSession().getAccessToken());
            this.mPlayer.setPayTvServiceProvider(Urls.slugify(Session.getCurrentSession().getProvider().getName()));
        }

        this.mPlayer.attachTo(playerView, this);

        try {
            // Any exception from fixVideoLayout is swallowed, so the player is still attached and
            // shown with its default layout.
            fixVideoLayout(this.screenHeight, playerView);
        } catch (Exception e) {
        }

        mPlayer.setEventListener(playerEventListener);

        // Touches on the video toggle the overlay buttons through buttonsTouchListener.
        playerView.setOnTouchListener(buttonsTouchListener);

        // Clearing the holder first keeps exactly one player view inside it.
        mPlayerHolder.removeAllViews();
        mPlayerHolder.addView(playerView);

        // The next-episode panel is built only once the content player exists, because
        // timerTaskSpecific reads the player's duration to show it.
        setupNextVideo();
    }

    @Override
    protected void timerTaskSpecific(int currentPosition) {
        int millisToEnd = mPlayer.getDuration() - currentPosition;
        if(nextEpisodeLayout != null) {
            if (nextEpisodeLayout.getVisibility() != View.VISIBLE && mPlayer.getDuration() != 0 && millisToEnd <= 45000) {
                nextEpisodeLayout.setVisibility(View.VISIBLE);
            } else if (millisToEnd > 45000 && nextEpisodeLayout.getVisibility() != View.INVISIBLE) {
                nextEpisodeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void markViewEvent() {

        int duration = mPlayer.getDuration();
        if (duration != 0) {
            int currentPosition = mPlayer.getCurrentPosition();
            // Se passou de 90%, manda evento de completion
            if (currentPosition >= duration * 0.90 && !alreadySendCompletionEvent) {
                TrackManager.getInstance().trackEvent(completionEvent);
                alreadySendCompletionEvent = true;
            }
        }

    }

    @Override
    protected void hideButtons() {
        mButtonsHolder.setVisibility(View.GONE);
        mBackButton.setVisibility(View.GONE);
    }

    /**
     * Removing the pending hide before reposting it restarts the 3-second auto-hide on every call
     * instead of stacking several hides.
     */
    private void showButtons() {
        handler.removeCallbacks(timerTaskHideButtons);
        mButtonsHolder.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.VISIBLE);
        handler.postDelayed(timerTaskHideButtons, 3000);
        mPlayer.showMediaControls(true);
    }

    /**
     * Overlays the next-episode fragment on the content view, passing the current episode, the
     * next one, the playlist and the title; the buttons are made invisible beneath it.
     */
    private void openNextEpisodeView() {
        mButtonsHolder.setVisibility(View.INVISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = NextEpisodeFragment.newInstance(mEpisode, nextEpisode, mEpisodes, mRelatedVideosTitle);
        fm.beginTransaction().add(mContentView.getId(), fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            // The screen name is built from the slugified program and episode titles, so it needs
            // mEpisode and its program to be set when TrackManager calls it.
            return String.format("/videos/%s/%s", Urls.slugify(mEpisode.getProgram().getTitle()),
                    Urls.slugify(mEpisode.getTitle()));
        }
    };

    private final View.OnClickListener programClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tracks the click, opens the program screen with the episode's program and closes
            // this player.
            TrackManager.getInstance().trackEvent(characterEvent);
            Intent programIntent = new Intent(PlayerActivity.this, ProgramActivity.class);
            programIntent.putExtra(ProgramActivity.PROGRAM_KEY, mEpisode.getProgram());
            startActivity(programIntent);
            finish();
        }
    };

    private final View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Animates the scroll from the top down one screen height over 400 ms; the scroll
            // listener then pauses the video because the offset is no longer 0.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            TrackManager.getInstance().trackEvent(aboutEvent);
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(mScrollView, "scrollY", 0, height).setDuration(400);
            objectAnimator.start();
        }
    };


    private final View.OnClickListener gamesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The video is paused before the games overlay is added. The cached games are sorted
            // by their natural order and shown in a fragment together with the current episode.
            mPlayer.pause();

            List<Game> games = SharedCache.getInstance()
                    .retrieveList(DispatcherActivity.CACHED_GAMES_KEY, Game.class);
            Collections.sort(games);
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = GamesShortcutFragment.newInstance((ArrayList<Game>) games, mEpisode);
            fm.beginTransaction().add(mContentView.getId(), fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    };

    private final View.OnTouchListener buttonsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN toggles the buttons. Returning false leaves the rest of the gesture
            // to the player view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mButtonsHolder.getVisibility() == View.GONE) {
                    showButtons();
                } else {
                    hideButtons();
                }
            }
            return false;
        }
    };

    private final OnClickListener backButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the button first ignores further taps while the activity finishes.
            v.setEnabled(false);
            finish();
        }

    };

    private final BroadcastReceiver startPlayingReceiever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive during the ad phase, before a player exists, so the null
            // check is needed.
            if (mPlayer != null) {
                mPlayer.play();
            }
        }

    };

    /**
     * Links player events to UI and tracking. Pause and play show the buttons and check the 90%
     * mark. Completion sets isCompleted and opens the next-episode fragment, and play clears that
     * flag.
     */
    private final EventListener playerEventListener = new EventListener() {
        @Override
        public void onStop() {
            super.onStop();
            markViewEvent();
        }

        @Override
        public void onPause() {
            super.onPause();
            markViewEvent();
            showButtons();
        }

        @Override
        public void onError(com.selvoro.player.Error error, Throwable throwable, ErrorData errorData) {
            super.onError(error, throwable, errorData);
        }

        @Override
        public void onCompletion() {
            super.onCompletion();
            isCompleted = true;
            markViewEvent();

            openNextEpisodeView();
        }

        @Override
        public void onPlayReady() {
            super.onPlayReady();
            Log.d("NPlayer", "Player ready");
            // Content, provider and play events are sent each time the player reports ready; the
            // first-play event is also sent while the stored flag is still true.
            TrackManager.getInstance().trackEvent(contentEvent);
            TrackManager.getInstance().trackEvent(providerEvent);
            TrackManager.getInstance().trackEvent(playEvent);

            if (firstPlay) {
                TrackManager.getInstance().trackEvent(firstPlayEvent);
                // Storing false with apply() writes asynchronously; the in-memory firstPlay field
                // stays unchanged for this instance.
                firstPlayPreferences.edit().putBoolean(SHAREDEPREFERENCES_FIRSTPLAY_KEY, false).apply();
            }
        }

        @Override
        public void onPlay() {
            Log.d("NPlayer", "Play");
            super.onPlay();
            isCompleted = false;
            markViewEvent();
            showButtons();
        }
    };

    private final PlayerScrollView.OnScrollChangesListener scrollListener = new PlayerScrollView.OnScrollChangesListener() {
        @Override
        public void onScrollChange(int l, int t) {
            if (mPlayer != null) {
                if (t == 0 && !isCompleted) {
                    mPlayer.play();
                } else {
                    mPlayer.pause();
                    mPlayer.showMediaControls(false);
                }
            }
        }
    };

    private final OnClickListener nextVideoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The label type "clique-superior" becomes the first field of nextEpisodeClickEvent's
            // label.
            TrackManager.getInstance().trackEvent(nextEpisodeClickEvent, "clique-superior");
            final Episode episode = nextEpisode;
            // A blocked episode goes to profile creation when no user is signed in or the session
            // has no profile. Otherwise the current intent is reused with the new episode, and
            // this activity finishes and relaunches itself. Extras not overwritten here, such as
            // EPISODE_SHOULD_LOAD_KEY, carry over from the current launch.
            if (episode.isBlocked() && (!Session.isSignedIn() || !ProfileManager.hasProfileInCurrentSession())) {
                startActivity(new Intent(getApplicationContext(), CreateProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Intent playerIntent = getIntent();
                playerIntent.putExtra(EPISODE_EXTRA_KEY, episode);
                playerIntent.putParcelableArrayListExtra(EPISODES_LIST_EXTRA_KEY, (ArrayList<? extends Parcelable>) mEpisodes);
                playerIntent.putExtra(EPISODE_RELATED_VIDEOS_TITLE_KEY, mRelatedVideosTitle);
                finish();
                startActivity(playerIntent);
            }
        }
    };

    private final OnClickListener relatedVideosClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is the index that setupRelatedVideos stored for this thumbnail in mEpisodes.
            final int index = (int) v.getTag();

            final Episode episode = mEpisodes.get(index);

            // Same gate and relaunch as nextVideoClickListener, for the tapped related episode,
            // but without the click tracking.
            if (episode.isBlocked() && (!Session.isSignedIn() || !ProfileManager.hasProfileInCurrentSession())) {
                startActivity(new Intent(getApplicationContext(), CreateProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Intent playerIntent = getIntent();
                playerIntent.putExtra(EPISODE_EXTRA_KEY, episode);
                playerIntent.putParcelableArrayListExtra(EPISODES_LIST_EXTRA_KEY, (ArrayList<? extends Parcelable>) mEpisodes);
                playerIntent.putExtra(EPISODE_RELATED_VIDEOS_TITLE_KEY, mRelatedVideosTitle);
                finish();
                startActivity(playerIntent);
            }
        }
    };

    private final TrackManager.ITrackableEvent contentEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "RT - Conteudo";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // The label is "program|title", with both parts slugified.
            return String.format("%s|%s", Urls.slugify(mEpisode.getProgram().getTitle()), Urls.slugify(mEpisode.getTitle()));
        }
    };

    private final TrackManager.ITrackableEvent providerEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "RT - Operadora";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // Reads the provider from the current session, so this event needs a signed-in session
            // when onPlayReady fires.
            return Urls.slugify(Session.getCurrentSession().getProvider().getName());
        }
    };

    private final TrackManager.ITrackableEvent characterEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Personagem";
        }

        @Override
        public String getLabelForTrack(String... params) {
            return String.format("personagem|%s", Urls.slugify(mEpisode.getProgram().getTitle()));
        }
    };

    private final TrackManager.ITrackableEvent aboutEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Sobre o vídeo";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // The label uses pipe-separated fields: id, an empty field, "fechado" or "aberto" by
            // blocked state, then the slugs for category and program, the season number (empty
            // when there is no season), the episode number (empty when 0), and the title slug.
            return String.format("vod|%s||%s|gloob|%s|%s|%s|%s|%s", String.valueOf(mEpisode.getId()), mEpisode.isBlocked() ? "fechado" : "aberto",
                Urls.slugify(mEpisode.getCategory()), Urls.slugify(mEpisode.getProgram().getTitle()),
                (mEpisode.getSeason() == null) ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                (mEpisode.getNumber() == 0) ? "" : String.valueOf(mEpisode.getNumber()),
                Urls.slugify(mEpisode.getTitle()));
        }
    };

    /**
     * Same layout as aboutEvent with a "busca|" prefix; it is sent only after a fetch by id
     * succeeds.
     */
    private TrackManager.ITrackableEvent searchEpisodeEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Play";
        }

        @Override
        public String getLabelForTrack(String... params) {
            return String.format("busca|vod|%s||%s|gloob|%s|%s|%s|%s|%s", String.valueOf(mEpisode.getId()), mEpisode.isBlocked() ? "fechado" : "aberto",
                Urls.slugify(mEpisode.getCategory()), Urls.slugify(mEpisode.getProgram().getTitle()),
                (mEpisode.getSeason() == null) ? "" : String.valueOf(mEpisode.getSeason().getNumber()),
                (mEpisode.getNumber() == 0) ? "" : String.valueOf(mEpisode.getNumber()),
                Urls.slugify(mEpisode.getTitle()));
        }
    };

    public TrackManager.ITrackableEvent nextEpisodeClickEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Veja Tambem";
        }

        // tipo|programa|titulo|programa do proximo|titulo do proximo
        @Override
        public String getLabelForTrack(String... params) {

            String type = "";
            // The optional first parameter is the click type, such as the value passed from
            // nextVideoClickListener. It is empty when absent.
            if (params != null && params.length >= 1) {
                type = params[0];
            }

            // Slugifies the five fields named in the comment above. It dereferences nextEpisode,
            // which is non-null whenever the next-episode panel's listener sends this event.
            return String.format("%s|%s|%s|%s|%s", Urls.slugify(type),
                Urls.slugify(mEpisode.getProgram().getTitle()),
                Urls.slugify(mEpisode.getTitle()),
                Urls.slugify(nextEpisode.getProgram().getTitle()),
                Urls.slugify(nextEpisode.getTitle()));
        }
    };
}
