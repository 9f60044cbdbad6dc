/*
 * Shows one program's title, description and image, then loads all of its episodes page by page
 * and shows them grouped by season in an expandable grid. onCreate binds the views and calls
 * getProgramEpisodes for page 1. Each successful page is appended to allEpisodes, and the next
 * page is requested while the response still names one. When the last page arrives,
 * setupSeasonsGrids sorts the episodes into allSeasons, orders seasons and episodes by descending
 * number and hands the list to the adapter. A failed page shows the empty state, whose try-again
 * button requests the current page again.
 */
package br.com.alsavel.gloobplay.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.adapters.ExpandableVideosAdapter;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Season;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.network.requests.objects.ProgramEpisodesRequestObject;
import br.com.alsavel.gloobplay.support.ExpandableSpanSizeLookup;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProgramActivity extends GloobActivity {

    /**
     * Intent extra key under which the caller must pass a Parcelable Program; onCreate reads it
     * and uses it without a null check.
     */
    public static final String PROGRAM_KEY = "ProgramActivity.PROGRAM_KEY";

    private Program program;
    private RecyclerView mSeasonsGrid;
    private ExpandableVideosAdapter expandableVideosAdapter;
    private ProgressDialog mDialog;
    /**
     * Next page to request, starting at 1. It only advances after a page succeeds, so a retry asks
     * again for the page that failed while earlier pages stay in allEpisodes.
     */
    private int pageIndex = 1;

    /**
     * Seasons built from allEpisodes in setupSeasonsGrids and looked up by number in
     * getSeasonIfContains.
     */
    private List<Season> allSeasons = new ArrayList<>();
    /**
     * Episodes gathered across all fetched pages, in the order they arrived.
     */
    private List<Episode> allEpisodes = new ArrayList<>();
    private LinearLayout mEmptyState;
    /**
     * Set to this in onCreate; the API callbacks check it and isFinishing so they don't touch the
     * views of a closing activity.
     */
    private ProgramActivity activity;


    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_program;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        mDialog = new ProgressDialog(this, R.style.AppTheme_SearchDialog);
        // The dialog stays up through every page request and is dismissed on failure, on an empty
        // result or after the grid is filled.
        mDialog.show();

        program = getIntent().getParcelableExtra(PROGRAM_KEY);

        GloobTextView mProgramTitle = Finder.findViewById(this, R.id.activity_program_title);
        GloobTextView mProgramDescription = Finder.findViewById(this, R.id.activity_program_description);
        ThumbNetworkImageView mProgramImage = Finder.findViewById(this, R.id.activity_program_image);
        mSeasonsGrid = Finder.findViewById(this, R.id.program_seasons_grid);
        mEmptyState = Finder.findViewById(this, R.id.activity_program_empty_state_holder);

        findViewById(R.id.activity_program_close).setOnClickListener(closeClickListener);
        findViewById(R.id.activity_program_try_again).setOnClickListener(getTryAgainOnClickListener());

        mProgramTitle.setText(program.getTitle());
        mProgramDescription.setText(program.getDescription());
        mProgramImage.setProgram(program);
        mProgramImage.setActualScaleType(ScalingUtils.ScaleType.FIT_END);

        // setup video adapter
        expandableVideosAdapter = new ExpandableVideosAdapter(this, new ArrayList<Season>(), program.getLinear());

        // The adapter starts with an empty season list, along with the program's linear flag, and
        // is filled later by updateSeasons.
        mSeasonsGrid.setAdapter(expandableVideosAdapter);

        // The column count comes from an integer resource; the span-size lookup built on the
        // adapter and this manager decides how many columns each item takes.
        GridLayoutManager manager = new GridLayoutManager(this, getResources().getInteger(R.integer.max_episodes_per_line));

        ExpandableSpanSizeLookup spanSizeLookup = new ExpandableSpanSizeLookup(expandableVideosAdapter, manager);
        manager.setSpanSizeLookup(spanSizeLookup);

        mSeasonsGrid.setLayoutManager(manager);
        mSeasonsGrid.setHasFixedSize(true);

        // fetch episodes from API
        getProgramEpisodes(pageIndex);

        // track screen view
        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    /**
     * Requests one page of VOD episodes for this program; on success it either recurses for the
     * next page or, on the last one, builds the grid. For example, if pages 1 and 2 name a next
     * page and page 3 does not, three requests run in sequence and setupSeasonsGrids runs once.
     */
    private void getProgramEpisodes(int page) {
        final RequestType requestType = RequestType.VOD;
        final String token = GloobApi.getTokenByRequest(requestType);

        GloobApi.getForType(requestType)
                .programEpisodes(token, this.program.getId(), page, new Callback<ProgramEpisodesRequestObject>() {
                    @Override
                    public void success(ProgramEpisodesRequestObject episodesRequestObject, Response response) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        if (episodesRequestObject.getResults() != null) {
                            allEpisodes.addAll(episodesRequestObject.getResults());
                        }

                        // The end of paging is signalled by a missing next value or by the literal
                        // text "null", so both are treated as the last page.
                        if (episodesRequestObject.getNext() == null || episodesRequestObject.getNext().equals("null")) {
                            setupSeasonsGrids();
                        } else {
                            pageIndex++;
                            getProgramEpisodes(pageIndex);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Episodes from pages already loaded are kept; only the empty state is
                        // shown so the user can retry.
                        mEmptyState.setVisibility(View.VISIBLE);
                        mDialog.dismiss();
                    }
                });
    }

    @NonNull
    private View.OnClickListener getTryAgainOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the page held in pageIndex, so paging continues where it stopped rather
                // than from page 1.
                mDialog.show();
                getProgramEpisodes(pageIndex);
            }
        };
    }

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProgramActivity.this.finish();
        }
    };

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            // The screen name is the slugified program title under "/personagens/".
            return String.format("/personagens/%s", Urls.slugify(program.getTitle()));
        }
    };

    /**
     * Groups allEpisodes into seasons, sorts them and shows the grid, or shows the empty state
     * when no episode was loaded. Image prefetching starts first, before the empty check.
     */
    private void setupSeasonsGrids() {
        prefetchImagesInCache();

        if (allEpisodes.isEmpty()) {
            mEmptyState.setVisibility(View.VISIBLE);
            mDialog.dismiss();
            return;
        } else {
            mEmptyState.setVisibility(View.GONE);
        }

        final boolean isLinear = program.getLinear();

        for (Episode ep : allEpisodes) {
            // -1 marks the catch-all bucket. It holds every episode of a non-linear program and,
            // in a linear one, any episode whose season is missing or negative.
            int seasonNumber = -1;

            if(isLinear && ep.getSeason() != null && ep.getSeason().getNumber() >= 0) {
                seasonNumber = ep.getSeason().getNumber();
            }

            Season season = getSeasonIfContains(seasonNumber);

            if(season == null) {
                if (seasonNumber == -1) {
                    // placeholder season for episodes without one
                    season = new Season();
                    season.setId(-1);
                    season.setNumber(-1);
                    allSeasons.add(season);
                } else {
                    // The first episode seen for a season number contributes its own Season
                    // object, and later episodes with the same number are added to that object.
                    // Example: linear episodes A (season 2), B (no season), C (season 1) and D
                    // (season 2) give seasons 2 {A, D}, -1 {B} and 1 {C}.
                    season = ep.getSeason();
                    allSeasons.add(season);
                }
            }

            if(season.getEpisodes() == null) {
                season.setEpisodes(new ArrayList<Episode>());
            }

            season.getEpisodes().add(ep);
        }

        // Sorts seasons by number, highest first, so the example becomes 2, 1, -1 and the
        // placeholder season comes last.
        Collections.sort(allSeasons, new Comparator<Season>() {
            @Override
            public int compare(Season s1, Season s2) {
                return s2.getNumber() - s1.getNumber();
            }
        });

        for (Season s : allSeasons) {
            // Episodes within each season are ordered the same way, highest number first.
            Collections.sort(s.getEpisodes(), new Comparator<Episode>() {
                @Override
                public int compare(Episode ep1, Episode ep2) {
                    return ep2.getNumber() - ep1.getNumber();
                }
            });
        }

        // Guards the adapter and view updates below against a closing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        expandableVideosAdapter.updateSeasons(allSeasons);
        mDialog.dismiss();
        mSeasonsGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Linear search of allSeasons by number; returns the first match, or null if none matches.
     */
    private Season getSeasonIfContains(int seasonNumber) {
        for (Season s : allSeasons) {
            if (s.getNumber() == seasonNumber) {
                return s;
            }
        }

        return null;
    }


    /**
     * Helper method to preload every episode's thumbnail
     */
    private void prefetchImagesInCache() {
        // Each episode that has a cropped image is fetched into Fresco's disk cache. FULL_FETCH as
        // the lowest permitted level lets the request go to the network, and episodes without an
        // image are skipped.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        for (Episode episode: allEpisodes) {
            if (episode.getCroppedImage() == null) {
                continue;
            }

            Uri uri = Uri.parse(episode.getCroppedImage());
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .build();
            imagePipeline.prefetchToDiskCache(imageRequest, this);
        }
    }
}
