/*
 * Builds the videos screen from two cached lists: a mosaic of recent episodes laid out in a grid,
 * and an alphabetical list of programs shown as characters. onCreate loads and sorts the programs
 * and records a page view. onViewCreated cuts the episodes down to what the grid can hold, then
 * fills the grid and the character list. Tapping a thumbnail opens the player with the whole shown
 * list, or opens profile creation when the episode is blocked and no signed-in profile exists.
 * Tapping a character tracks the click and opens that program's page.
 */
package br.com.alsavel.gloobplay.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GenericGloobList;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideosFragment extends GloobFragment {

    private GridLayout mGridLayout;
    private List<Episode> mRecentEpisodes;
    private LinearLayout mCharactersHolder;
    private List<GenericGloobList.IGenericListItem> mPrograms;
    private Program mCurrentCharacter;

    public static VideosFragment newInstance() {

        VideosFragment fragment = new VideosFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_videos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The program list is sorted by label with String.compareTo, so the order is
        // case-sensitive: every uppercase initial sorts before any lowercase one, e.g. "Zeca"
        // comes before "abc".
        mPrograms = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_PROGRAMS_KEY, Program.class);
        Collections.sort(mPrograms, new Comparator<GenericGloobList.IGenericListItem>() {
            @Override
            public int compare(GenericGloobList.IGenericListItem obj1, GenericGloobList.IGenericListItem obj2) {
                return obj1.getLabel().compareTo(obj2.getLabel());
            }
        });

        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Episode> mRecentEpisodesTotal = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class);
        mGridLayout = Finder.findViewById(mView, R.id.fragment_videos_gridlayout_most_recent);

        int columns = mGridLayout.getColumnCount();
        int lines = mGridLayout.getRowCount();
        int itemsCount = columns * lines;

        // The list is cut only when the grid holds fewer items than are cached and neither count
        // is -1. For example, 3 columns by 2 rows gives 6, so 10 cached episodes keep the first 6.
        // subList returns a view backed by the cached list, not a copy.
        if (itemsCount < mRecentEpisodesTotal.size() && columns != -1 && lines != -1) {
            mRecentEpisodes = mRecentEpisodesTotal.subList(0, itemsCount);
        } else {
            mRecentEpisodes = mRecentEpisodesTotal;
        }

        // This must run after mRecentEpisodes is assigned, because both the grid and
        // playerClickListener index into it.
        setupGridView();
        setupCharactersView();
    }

    private void setupCharactersView() {
        mCharactersHolder = Finder.findViewById(mView, R.id.fragment_videos_characters_list_holder);
        GenericGloobList list = new GenericGloobList(getActivity(), mPrograms, itensClickListener, R.layout.generic_list_item_characters);
        mCharactersHolder.addView(list);
    }

    /**
     * Places one thumbnail per episode, moving the column by each item's span and wrapping to the
     * next row once the columns are filled. The loop stops when row reaches the grid's row count,
     * so leftover episodes are not shown.
     */
    private void setupGridView() {

        int width = (int) getContext().getResources().getDimension(R.dimen.grid_video_width);
        int height = (int) getContext().getResources().getDimension(R.dimen.grid_video_height);
        int marginOutside = (int) getContext().getResources().getDimension(R.dimen.grid_video_margin_outside);

        int bottomMargin = (int) getContext().getResources().getDimension(R.dimen.default_margin);
        int sideMargin = (int) getContext().getResources().getDimension(R.dimen.default_margin);

        int column = 0;
        int row = 0;
        int gridColumns = mGridLayout.getColumnCount();
        int gridRows = mGridLayout.getRowCount();

        if (Devices.isTablet()) {
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;

                // On tablets the scale is the width left per column after both side margins,
                // divided by the base width. For example, a 1200px screen, margin 8 and 4 columns
                // give (1200 - 64) / 4 = 284, and a base width of 142 gives 2.0. If anything
                // throws, the base sizes are kept.
                float value = ((float)(screenWidth - (sideMargin * 2 * gridColumns)) / gridColumns) / width;
                // The compound assignment casts back to int, so fractional pixels are dropped from
                // both width and height.
                width *= value;
                height *= value;
            } catch (Exception e) {
                //nothing to do here.
            }
        }

        for (int i = 0; i < mRecentEpisodes.size() && row < gridRows; i++) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.rightMargin = sideMargin;
            params.leftMargin = sideMargin;
            params.bottomMargin = bottomMargin;

            params.setGravity(Gravity.CENTER);

            int columnSpan = 1;
            int extraSizeWidth = 0;
            int extraSizeHeight = 0;

            if (i < 3 && Devices.isTablet()) {
                //the first three items span two columns on tablets
                columnSpan = 2;
                // A spanned item grows to twice the size plus the margins it covers. With width
                // 142, height 80 and margin 8, it is 2*142 + 16 = 300 wide and 2*80 + 8 = 168
                // high.
                extraSizeWidth = columnSpan * sideMargin;
                extraSizeHeight = sideMargin;
            }

            params.columnSpec = GridLayout.spec(column, columnSpan);
            params.rowSpec = GridLayout.spec(row);

            ThumbNetworkImageView mostRecentVideoImage = new ThumbNetworkImageView(getContext(), width*columnSpan + extraSizeWidth, height*columnSpan + extraSizeHeight, marginOutside, params);

            Episode ep = mRecentEpisodes.get(i);
            mostRecentVideoImage.setEpisode(ep, ThumbNetworkImageView.DetailsVisibility.OUTSIDE);
            // The tag holds the index into mRecentEpisodes that playerClickListener reads back to
            // find the episode.
            mostRecentVideoImage.setTag(i);
            mostRecentVideoImage.setOnClickListener(playerClickListener);
            mGridLayout.addView(mostRecentVideoImage);

            column += columnSpan;

            // For example, with 4 columns on a tablet, item 0 takes columns 0-1 and item 1 takes
            // columns 2-3. The column then reaches 4, so item 2 starts row 1 at column 0.
            if (column >= gridColumns) {
                column = 0;
                row += 1;
            }
        }
    }

    /**
     * The clicked view's tag is compared with each program's getValueForTag, and the first match
     * is handled. mCurrentCharacter is set before trackEvent because characterClick builds its
     * label from it. If nothing matches, nothing happens.
     */
    private final View.OnClickListener itensClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int programId = (int) v.getTag();
            for (GenericGloobList.IGenericListItem p : mPrograms) {
                int tagVal = (int) p.getValueForTag();
                if (tagVal == programId) {
                    mCurrentCharacter = (Program) p;
                    TrackManager.getInstance().trackEvent(characterClick);
                    Intent programIntent = new Intent(getActivity(), ProgramActivity.class);
                    programIntent.putExtra(ProgramActivity.PROGRAM_KEY, (Program) p);
                    startActivity(programIntent);
                    break;
                }
            }
        }
    };

    private final TrackManager.ITrackableEvent characterClick = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Personagem";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // This reads mCurrentCharacter, so it is valid only after itensClickListener has set
            // it.
            return String.format("videos|%s", Urls.slugify(mCurrentCharacter.getTitle()));
        }
    };

    private final View.OnClickListener playerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();

            Episode episode = mRecentEpisodes.get(index);
            // && binds tighter than ||, so the player opens when either a signed-in session has a
            // profile, or the episode is not blocked.
            if (Session.isSignedIn() && ProfileManager.hasProfileInCurrentSession() || !episode.isBlocked()) {
                Intent player = new Intent(getActivity(), PlayerActivity.class);

                // The episodes are copied into a new ArrayList because putParcelableArrayListExtra
                // takes an ArrayList, and mRecentEpisodes may be a subList view.
                ArrayList<Episode> episodesList = new ArrayList<>();

                for (Episode e : mRecentEpisodes) {
                    episodesList.add(e);
                }

                player.putExtra(PlayerActivity.EPISODE_EXTRA_KEY, episode);
                player.putParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY, episodesList);
                // The title carries the count; for 6 episodes it reads "VÍDEOS EM DESTAQUE (6)".
                player.putExtra(PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY,
                        String.format("VÍDEOS EM DESTAQUE (%d)", episodesList.size()));

                getActivity().startActivity(player);
            } else {
                Intent intent = new Intent(getActivity(), CreateProfileActivity.class);
                // The profile creation intent carries MainActivity.START_AT_VIDEOS_INTENT set to
                // true.
                intent.putExtra(MainActivity.START_AT_VIDEOS_INTENT, true);
                getActivity().startActivity(intent);
            }
        }
    };

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return "/videos";
        }
    };
}
