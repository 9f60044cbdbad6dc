/*
 * Runs a content search screen against the VOD API and shows the results as program and episode
 * rows. A search starts from the button, the Enter key or the keyboard's Done action: it clears
 * the stored results and asks for page 1, which returns programs and episodes together. Scrolling
 * to the end then fetches later pages, and those pages contain episodes only. Each response is
 * parsed into a SearchRequestObject, the rows are rebuilt, the "next" field decides whether paging
 * continues, the progress dialog is dismissed and a tracking event is recorded. The page index,
 * the result lists, the total count and the clicked item are fields shared by listeners, callbacks
 * and tracking labels, so each label reads whatever they hold when it is tracked.
 */
package br.com.alsavel.gloobplay.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.SearchResult;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.network.requests.objects.SearchRequestObject;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.EndlessScrollView;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends GloobFragment {

    private LinearLayout mSearchWithResultsHolder;
    private LinearLayout mHeader;
    private GloobTextView mHeaderText;
    private LinearLayout mSearchEpisodesHolder;
    private LinearLayout mSearchProgramsHolder;
    private GloobTextView mSearchWithResultMessageCount;
    private GloobTextView mSearchWithResultMessageTerm;
    private LinearLayout mSearchEmptyHolder;
    private GloobTextView mSearchEmptyMessage;
    private EditText mSearchEditText;
    private EndlessScrollView mSearchScrollView;
    /**
     * Holds the term captured when the search started. Later pages reuse it, even if the text in
     * the field has changed since.
     */
    private String searchTerm;
    private ProgressDialog mDialog;
    /**
     * Page 1 selects the program search in doSearch, and any higher value selects the
     * episode-by-page request. The first scroll to the end moves it from 1 to 2.
     */
    private int pageIndex = 1;
    /**
     * Stays false until a response reports a next page, so scrolling before any search has
     * answered requests nothing.
     */
    private boolean mHasMore;
    private boolean requestInProgress;
    /**
     * Both lists keep adding results across pages until the next search replaces them. mEpisodes
     * also feeds the loaded count and the lookup made when an episode is tapped.
     */
    private List<SearchResult> mPrograms;
    private List<SearchResult> mEpisodes;
    /**
     * The clicked program and episode are kept only so the tracking labels can read their titles
     * when the event is tracked.
     */
    private Program mCurrentProgram;
    private SearchResult mCurrentEpisode;
    /**
     * Set only from the page-1 response. It is shown as the total next to the loaded count, and a
     * value of zero switches the search label to its no-result form.
     */
    private int mTotalResults;


    private final View.OnClickListener doSearchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the term here rather than at response time, so every page of this search uses
            // the same term.
            searchTerm = mSearchEditText.getText().toString();
            // Fresh lists keep a new term from being appended to the previous term's results. The
            // episode-page callback adds to mEpisodes without a null check and relies on this.
            mEpisodes = new ArrayList<>();
            mPrograms = new ArrayList<>();
            mTotalResults = 0;
            // Going back to page 1 makes doSearch choose the program search, which also resets the
            // count and empties both result areas.
            if (pageIndex > 1) {
                pageIndex = 1;
            }
            doSearch();
        }
    };

    /**
     * The argument bundle is left empty; nothing in this class reads it.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes the fragment.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single dialog is created for the fragment's lifetime. Every doSearch shows it, and the
        // callbacks dismiss it.
        mDialog = new ProgressDialog(getActivity(), R.style.AppTheme_SearchDialog);

        // The page view is recorded once per fragment creation, under the screen name "/busca".
        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_search;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize Frontend Elements
        mSearchEditText = Finder.findViewById(mView, R.id.fragment_search_editext);
        mSearchScrollView = Finder.findViewById(mView, R.id.fragment_search_scroll);
        mSearchWithResultsHolder = Finder.findViewById(mView, R.id.fragment_search_results);
        mHeader = Finder.findViewById(mView, R.id.fragment_search_header);
        mHeaderText = Finder.findViewById(mView, R.id.fragment_search_headerText);
        mSearchEpisodesHolder = Finder.findViewById(mView, R.id.fragment_search_episodes_list);
        mSearchProgramsHolder = Finder.findViewById(mView, R.id.fragment_search_characters_list);

        mSearchWithResultMessageCount = Finder.findViewById(mView, R.id.fragment_search_results_message_resultsCount);
        mSearchWithResultMessageTerm = Finder.findViewById(mView, R.id.fragment_search_results_message_searchTerm);

        mSearchEmptyHolder = Finder.findViewById(mView, R.id.fragment_search_empty_results);
        mSearchEmptyMessage = Finder.findViewById(mView, R.id.fragment_search_empty_results_message);


        // Set the editext keyboard listenrer
        mSearchEditText.setImeActionLabel("Buscar", KeyEvent.KEYCODE_ENTER);
        // Hardware Enter goes through the key listener and the keyboard's Done action goes through
        // the editor listener. Both hide the keyboard and call the search click listener directly.
        mSearchEditText.setOnKeyListener(searchKeyListener);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a search; any other editor action is ignored.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                    doSearchClickListener.onClick(mSearchEditText);
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });

        // Listeners
        mView.findViewById(R.id.fragment_search_bt).setOnClickListener(doSearchClickListener);
        // Opens the main screen at its video section instead of searching.
        mView.findViewById(R.id.fragment_search_see_programs).setOnClickListener(seeProgramsClickListener);


        // Criando listener de scroll para fetch de episódios
        mSearchScrollView.setOnScrollToEndListener(scrollListener);
    }

    private EndlessScrollView.OnScrollToEnd scrollListener =new EndlessScrollView.OnScrollToEnd() {
        @Override
        public void hasReachedEnd() {
            // Only the scroll path sets requestInProgress; both success callbacks and a failed page
            // clear it, so at most one extra page is requested while one is outstanding.
            if(mHasMore && !requestInProgress) {
                // The index is raised before doSearch so that the episode request is chosen and
                // carries the new page number.
                pageIndex++;
                doSearch();
                requestInProgress = true;
            }
        }
    };

    /**
     * Shows the dialog, then chooses the request from pageIndex. Page 1 searches programs by term
     * and answers with programs, episodes, a count and a next link. Higher pages ask for episodes
     * by program title with that page number. A token is fetched for each call.
     */
    private void doSearch() {
        mDialog.show();
        if (pageIndex == 1) {
            GloobApi.getForType(RequestType.VOD).searchProgram(GloobApi.getTokenByRequest(RequestType.VOD), searchTerm, callbackProgramSearch());
        } else {
            GloobApi.getForType(RequestType.VOD).episodesByProgramTitle(GloobApi.getTokenByRequest(RequestType.VOD), searchTerm, pageIndex, callbackEpisodesSearch());
        }
    }

    @NonNull
    private Callback<JsonObject> callbackEpisodesSearch() {
        return new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // The answer can arrive after the user left the screen; no views are touched then.
                if (!isAdded()) {
                    return;
                }
                requestInProgress = false;
                // Later pages are parsed with fromJsonAdditionalData, whereas the page-1 answer
                // uses fromJson.
                SearchRequestObject result = SearchRequestObject.fromJsonAdditionalData(jsonObject);

                // Rows are cleared and the whole accumulated list is added again, not just the new
                // page. After two pages of 10 episodes, 20 rows are rebuilt in the same order as
                // mEpisodes.
                mSearchEpisodesHolder.removeAllViews();
                mEpisodes.addAll(result.getEpisodes());
                addEpisodesToList(mEpisodes);

                // Paging ends when the next link is missing or is the literal text "null".
                mHasMore = result.getNext() != null && !result.getNext().equals("null");

                // A search event is tracked for every page, not only for the first.
                TrackManager.getInstance().trackEvent(searchEvent);
                mDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                // The page was not loaded: the next scroll to the end asks for it again.
                requestInProgress = false;
                // Undoes the increment made on scroll. If page 3 fails, the index returns to 2,
                // and the next scroll asks for page 3 again.
                pageIndex--;
                mDialog.dismiss();
            }
        };
    }

    @NonNull
    private Callback<JsonObject> callbackProgramSearch() {
        return new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // The answer can arrive after the user left the screen; no views are touched then.
                if (!isAdded()) {
                    return;
                }
                requestInProgress = false;
                SearchRequestObject result = SearchRequestObject.fromJson(jsonObject);

                // A new term replaces everything, so both result areas are emptied before any rows
                // are added.
                mSearchEpisodesHolder.removeAllViews();
                mSearchProgramsHolder.removeAllViews();

                // The total comes only from this first page; later episode pages leave it
                // unchanged.
                mTotalResults = result.getCount();
                // An empty or missing episode list leads to the empty state, and any programs
                // returned with it are not displayed.
                if (result.getEpisodes() == null || result.getEpisodes().size() == 0) {
                    // There are no episodes related to the searchTerm
                    setStateAsEmptyResults();
                } else {
                    if (result.getEpisodes() != null) {
                        // The lists are normally created by the search click listener; this keeps
                        // a response from failing if they were not.
                        if (mEpisodes == null) {
                            mEpisodes = new ArrayList<>();
                        }
                        mEpisodes.addAll(result.getEpisodes());
                        // Only this response's episodes are turned into rows, while the count text
                        // inside addEpisodesToList reads the full mEpisodes size.
                        addEpisodesToList(result.getEpisodes());
                    }

                    if (result.getPrograms() != null) {
                        if (mPrograms == null) {
                            mPrograms = new ArrayList<>();
                        }
                        mPrograms.addAll(result.getPrograms());

                        addProgramsToList(result.getPrograms());
                    }
                }

                mDialog.dismiss();

                // Uses the same end-of-paging rule as the episode callback.
                mHasMore = result.getNext() != null && !result.getNext().equals("null");

                TrackManager.getInstance().trackEvent(searchEvent);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the page index stays at 1, the lists stay empty and the rows from the
                // previous search stay on screen.
                mDialog.dismiss();
            }
        };
    }

    /**
     * Shows the empty holder with a message built from the search term and hides the result area.
     * On phones the header is also compacted, as it is when results are shown.
     */
    private void setStateAsEmptyResults() {
        mSearchEmptyHolder.setVisibility(View.VISIBLE);
        if (!Devices.isTablet()) {
            changeToResult();
        }
        mSearchWithResultsHolder.setVisibility(View.GONE);


        // The string resource receives the search term as its format argument.
        mSearchEmptyMessage.setText(getContext().getString(R.string.search_empty_message, searchTerm));

        mDialog.dismiss();
    }


    /**
     * Sizes the header to its content, lays it out horizontally and hides its text. The same
     * values are set each time, so repeated calls have no further effect.
     */
    private void changeToResult() {
        ((RelativeLayout.LayoutParams)mHeader.getLayoutParams()).height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        mHeaderText.setVisibility(View.GONE);
    }

    /**
     * Shows the programs title only when the list is non-empty, then adds one row per result. Each
     * row is tagged with its id and shares the programs click listener.
     */
    private void addProgramsToList(List<SearchResult> programs) {
        GloobTextView mTitle = Finder.findViewById(mView, R.id.characters_result_title);
        if (programs.isEmpty()) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
        }

        for (SearchResult item : programs) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.search_programs_list_item, null);
            // The int id set here is read back and cast to int by programsClickListener.
            v.setTag(item.getId());
            v.setClickable(true);
            v.setOnClickListener(programsClickListener);

            // The row image comes from the cached Program with the same id, while the row title
            // comes from the search result.
            Program p = Program.getCachedProgramById(item.getId());

            SimpleDraweeView image = Finder.findViewById(v, R.id.search_programs_list_item_image);
            GloobTextView title = Finder.findViewById(v, R.id.search_programs_list_item_name);

            image.measure(0,0);
            // Progressive rendering lets a partly loaded image appear early. FULL_FETCH allows the
            // pipeline to go to the network, not just its caches. The old controller is passed in
            // so the view's existing controller can be reused.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(p.getImage()))
                    .setProgressiveRenderingEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(image.getController())
                    .setImageRequest(request)
                    .build();
            image.setController(controller);


            title.setText(item.getTitle());

            mSearchProgramsHolder.addView(v);
        }
    }

    /**
     * Adds one row per episode, tagged with its id. It then switches the screen from the empty
     * state to the result state and updates the count and term messages.
     */
    private void addEpisodesToList(List<SearchResult> episodes) {
        GloobTextView mTitle = Finder.findViewById(mView, R.id.episodes_result_title);
        if (episodes.isEmpty()) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
        }

        for (SearchResult item : episodes) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.search_episodes_list_item, null);
            v.setTag(item.getId());
            v.setClickable(true);
            v.setOnClickListener(episodeClickListener);

            ThumbNetworkImageView image = Finder.findViewById(v, R.id.search_episodes_list_item_image);
            GloobTextView programName = Finder.findViewById(v, R.id.search_episodes_list_item_program_name);
            GloobTextView episodeName = Finder.findViewById(v, R.id.search_episodes_list_item_episode_title);
            GloobTextView seasonDetails = Finder.findViewById(v, R.id.search_episodes_list_item_season);

            // The thumbnail view receives the whole result and does its own loading from it.
            image.setSearchResult(item);

            programName.setText(item.getProgram());
            episodeName.setText(item.getTitle());
            // The season label is the resource string formatted with the episode's season number.
            seasonDetails.setText(getContext().getString(R.string.season_title_number, item.getSeasonNumber()));

            mSearchEpisodesHolder.addView(v);
        }

        mSearchEmptyHolder.setVisibility(View.GONE);
        if (!Devices.isTablet()) {
            changeToResult();
        }
        mSearchWithResultsHolder.setVisibility(View.VISIBLE);

        // Shows episodes loaded so far against the page-1 total. After two pages of 10 episodes,
        // with a reported count of 57, the arguments are 20 and 57.
        mSearchWithResultMessageCount.setText(getContext().getString(R.string.search_result_message_count, mEpisodes.size(), mTotalResults));
        // The term is displayed wrapped in double quotes.
        mSearchWithResultMessageTerm.setText(String.format("\"%s\"", searchTerm));
    }

    private final View.OnClickListener programsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the int id set when the row was built.
            int id = (int) v.getTag();
            Program program = Program.getCachedProgramById(id);
            // Assigned before trackEvent because the program label reads mCurrentProgram's title.
            mCurrentProgram = program;

            TrackManager.getInstance().trackEvent(programEvent);

            Intent programIntent = new Intent(getActivity(), ProgramActivity.class);
            programIntent.putExtra(ProgramActivity.PROGRAM_KEY, program);
            SearchFragment.this.startActivity(programIntent);
        }
    };

    private final View.OnClickListener episodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A user who is not signed in, or has no profile, is sent to profile creation and no
            // episode is opened.
            if (!Session.isSignedIn() || !ProfileManager.hasAnyProfile()) {
                startActivity(new Intent(getActivity(), CreateProfileActivity.class));
            } else {
                int episodeId = (int) v.getTag();
                // Searches the loaded episodes by id. If none matches, no event is tracked, but
                // the player still opens with the id.
                for (SearchResult result : mEpisodes) {
                    if (result.getId() == episodeId) {
                        mCurrentEpisode = result;
                        TrackManager.getInstance().trackEvent(episodeEvent);
                        break;
                    }
                }
                Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
                // The player is asked to load the episode itself from the id; no episode object is
                // passed.
                playerIntent.putExtra(PlayerActivity.EPISODE_SHOULD_LOAD_KEY, true);
                playerIntent.putExtra(PlayerActivity.EPISODE_ID_EXTRA_KEY, episodeId);
                startActivity(playerIntent);
            }
        }
    };

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return "/busca";
        }
    };

    /**
     * Uses the slug of the search term as the label. When the total is zero the label becomes that
     * slug followed by "|nenhum-resultado".
     */
    private final TrackManager.ITrackableEvent searchEvent = new TrackManager.ITrackableEvent() {

        @Override
        public String getCategoryForTrack() {
            return "Geral - Busca";
        }

        @Override
        public String getLabelForTrack(String... params) {
            String label;
            // Read at tracking time, so events from later pages still use the total reported by
            // page 1.
            if (mTotalResults == 0) {
                label = "%s|nenhum-resultado";
            } else {
                label = "%s";
            }
            return String.format(label, Urls.slugify(searchTerm));
        }
    };

    private final TrackManager.ITrackableEvent programEvent = new TrackManager.ITrackableEvent() {

        @Override
        public String getCategoryForTrack() {
            return "Clique - Resultado de Busca";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // Builds the label from the term slug, the word "personagem" and the slug of the
            // clicked program's title, separated by bars.
            return String.format("%s|personagem|%s", Urls.slugify(searchTerm), Urls.slugify(mCurrentProgram.getTitle()));
        }
    };

    private final TrackManager.ITrackableEvent episodeEvent = new TrackManager.ITrackableEvent() {

        @Override
        public String getCategoryForTrack() {
            return "Clique - Resultado de Busca";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // Reads mCurrentEpisode, which the click listener assigns just before tracking this
            // event.
            return String.format("%s|videos|%s", Urls.slugify(searchTerm), Urls.slugify(mCurrentEpisode.getTitle()));
        }
    };


    private final View.OnClickListener seeProgramsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            // The deep-link type is passed by its enum name as a string extra.
            mainIntent.putExtra(MainActivity.START_AT_INTENT, MainActivity.DeepLinkType.VIDEO.name());
            startActivity(mainIntent);
        }
    };

    private final View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Checking for ACTION_DOWN makes one key press start one search, instead of one for
            // the down event and one for the up event.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                doSearchClickListener.onClick(mSearchEditText);
            }
            // Returning false leaves the key unconsumed, so the field's normal key handling still
            // runs.
            return false;
        }
    };
}
