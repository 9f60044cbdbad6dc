/*
 * Shows a program's seasons as expandable headers, with each expanded season's episodes as
 * thumbnail tiles, in a RecyclerView built on the expandable-recycler library. The library keeps a
 * flattened list (mItemList) of season wrappers followed by their visible episodes, and this
 * adapter keeps a parallel boolean array (header) that marks which flat positions are season rows.
 * Expanding one season collapses all the others, so at most one season's episodes show at a time
 * after a user expansion. The header array is rebuilt after each expand, collapse and season swap.
 * Episode taps either open profile creation or start the player with the whole season's episode
 * list.
 */
package br.com.alsavel.gloobplay.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Season;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobButton;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.Model.ParentWrapper;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ExpandableVideosAdapter extends ExpandableRecyclerAdapter<ExpandableVideosAdapter.SeasonViewHolder, ExpandableVideosAdapter.EpisodeViewHolder> {

    /**
     * Used for inflation, resources, colors and starting activities from click listeners.
     */
    private final Context mContext;
    /**
     * One entry per flat list position; true for a season row. Rebuilt by setupHeaderIndices
     * whenever the flat list changes shape.
     */
    private boolean header[];
    /**
     * True only when there are more than one season, since a lone season has nothing to switch
     * between.
     */
    private boolean showMoreEpisodesButton = true;
    /**
     * When false, season rows hide both their title and their button.
     */
    private boolean linearProgram = true;

    public ExpandableVideosAdapter(Context context, List<Season> seasonList, Boolean linear) {
        super(seasonList);
        this.mContext = context;
        if (seasonList.size() > 1) {
            showMoreEpisodesButton = true;
        }
        else{
            showMoreEpisodesButton = false;
        }
        // A null linear argument counts as false here rather than throwing on unboxing.
        linearProgram = Boolean.TRUE.equals(linear);
        setupHeaderIndices();
    }

    // Marks seasons as headers; only episodes of expanded seasons take a slot.
    private void setupHeaderIndices() {
        // Sized to the current flat list, so it must be rebuilt after every change that adds or
        // removes visible rows.
        header = new boolean[mItemList.size()];

        int offset = 0;
        boolean isSelectedSeason = false;

        for (Object item : mItemList) {
            if (item instanceof ParentWrapper) {
                isSelectedSeason = ((ParentWrapper) item).isExpanded();
                header[offset++] = true;
            }

            if (item instanceof Episode && isSelectedSeason) {
                header[offset++] = false;
            }
        }
    }

    @Override
    public void onParentListItemCollapsed(int parentPosition) {
        super.onParentListItemCollapsed(parentPosition);
        setupHeaderIndices();
    }

    @Override
    public void onParentListItemExpanded(int parentPosition) {

        // Read before calling super, while parentPosition still points at this season's wrapper.
        ParentWrapper parentWrapper = (ParentWrapper) getListItem(parentPosition);

        super.onParentListItemExpanded(parentPosition);
        // Keeps a single season open: every other season is collapsed, which also fires
        // onParentListItemCollapsed for each one.
        collapseAllParentsExcept(parentWrapper.getParentListItem());

        setupHeaderIndices();

        // Rebinds every season row so each button picks up its new enabled or disabled look.
        notifyParentItemRangeChanged(0, getParentItemList().size());
    }

    private void collapseAllParentsExcept(ParentListItem parentItem) {
        // Compares with equals, so two seasons that are equal would both stay expanded; null
        // entries are skipped.
        for (ParentListItem parentListItem : getParentItemList())
            if (parentListItem != null && !parentListItem.equals(parentItem))
                collapseParent(parentListItem);
    }

    @Override
    public SeasonViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.program_section_header, parentViewGroup, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public EpisodeViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        // getDimension returns pixels as a float; the casts truncate them to whole pixels.
        int viewWidth = (int) mContext.getResources().getDimension(R.dimen.grid_video_width);
        int viewHeight = (int) mContext.getResources().getDimension(R.dimen.grid_video_height);
        int detailsWidth = (int) mContext.getResources().getDimension(R.dimen.grid_video_margin_outside);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        int gridMargin = (int) mContext.getResources().getDimension(R.dimen.grid_video_margin);
        layoutParams.setMargins(0, gridMargin, 0, gridMargin);

        // The tile is built in code rather than inflated, with its size and vertical margins taken
        // from the grid dimension resources.
        ThumbNetworkImageView thumbView = new ThumbNetworkImageView(mContext, viewWidth, viewHeight, detailsWidth, layoutParams);
        return new EpisodeViewHolder(thumbView);
    }

    @Override
    public void onBindParentViewHolder(SeasonViewHolder parentViewHolder, int position,
                                       ParentListItem parentListItem) {
        parentViewHolder.bind((Season) parentListItem, position);
    }

    @Override
    public void onBindChildViewHolder(EpisodeViewHolder childViewHolder, int position,
                                      Object childListItem) {

        childViewHolder.bind((Episode) childListItem, position);
    }

    public void updateSeasons(List<Season> newSeasonsList) {
        if (newSeasonsList.size() > 1) {
            showMoreEpisodesButton = true;
        }
        else{
            showMoreEpisodesButton = false;
        }

        // Edits the adapter's own parent list in place, so the removal and insertion notices below
        // match the data the library reads.
        List<Season> list = (List<Season>) this.getParentItemList();
        int size = list.size();
        list.clear();
        notifyParentItemRangeRemoved(0, size);

        list.addAll(newSeasonsList);
        notifyParentItemRangeInserted(0, newSeasonsList.size());
        // The first season starts expanded. Because expandParent runs before the header array is
        // rebuilt, the flat list already holds its episodes when the array is sized.
        expandParent(0);
        setupHeaderIndices();
    }

    public boolean isHeader(int position) {
        // Returns false only before the array exists; a position outside the flat list throws.
        return header != null && header[position];
    }

    /**
     * The position is captured when the row is bound, so it refers to the flat list as it stood at
     * bind time.
     */
    private View.OnClickListener getEpisodeClickListener(final int adapterPosition) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Season season = findSeason(adapterPosition);
                Episode selectedEpisode = (Episode)mItemList.get(adapterPosition);
                List<Episode> episodes = season.getEpisodes();

                // Blocked episodes need both a signed-in session and a profile; missing either
                // sends the user to profile creation instead of the player.
                if ( (!Session.isSignedIn() || !ProfileManager.hasProfileInCurrentSession()) && selectedEpisode.isBlocked()) {
                    mContext.startActivity( new Intent(mContext, CreateProfileActivity.class));
                } else {

                    TrackManager.getInstance().trackEvent(getProgramEpisodeEvent(selectedEpisode));
                    Intent playerIntent = new Intent(mContext, PlayerActivity.class);
                    ArrayList<Episode> episodeList = new ArrayList<Episode>();
                    // Copied into an ArrayList because putParcelableArrayListExtra takes only that
                    // type; the player gets the whole season, not just the tapped episode.
                    episodeList.addAll(episodes);
                    playerIntent.putExtra(PlayerActivity.EPISODE_EXTRA_KEY, selectedEpisode);
                    playerIntent.putParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY, episodeList);
                    mContext.startActivity(playerIntent);
                }
            }
        };
    }

    private TrackManager.ITrackableEvent getProgramEpisodeEvent(final Episode selectedEpisode) {

        return new TrackManager.ITrackableEvent() {

            @Override
            public String getCategoryForTrack() {
                return mContext.getString(R.string.program_episode_event_category);
            }

            @Override
            public String getLabelForTrack(String... extras) {

                // Builds a pipe-separated label. For example, an unblocked episode with id 42,
                // season 1 and episode 3 gives "personagem|vod|42||aberto|gloob|" followed by the
                // category slug, the program slug, "1|3|" and the title slug. A missing season or
                // an episode number of 0 leaves that field empty.
                return String.format(
                        "personagem|vod|%s||%s|gloob|%s|%s|%s|%s|%s",
                        String.valueOf(selectedEpisode.getId()),
                        (selectedEpisode.isBlocked() ? "fechado" : "aberto"),
                        Urls.slugify(selectedEpisode.getCategory()),
                        Urls.slugify(selectedEpisode.getProgram().getTitle()),
                        selectedEpisode.getSeason() == null ? "" : String.valueOf(selectedEpisode.getSeason().getNumber()),
                        selectedEpisode.getNumber() == 0 ? "" : String.valueOf(selectedEpisode.getNumber()),
                        Urls.slugify(selectedEpisode.getTitle()));
            }
        };
    }

    /**
     * Walks backwards from the episode's flat position to the nearest season wrapper, since a
     * season's episodes follow it in the flat list. Returns null if no wrapper is found.
     */
    private Season findSeason(int position) {
        Season season = null;
        for (int i = position; i >= 0; i--) {
            Object object = mItemList.get(i);
            if (object instanceof ParentWrapper) {
                season = (Season)((ParentWrapper) object).getParentListItem();
                break;
            }
        }

        return season;
    }

    protected class SeasonViewHolder extends ParentViewHolder {

        private TextView mSeasonTextView;
        private GloobButton mSeasonButton;

        public SeasonViewHolder(View itemView) {
            super(itemView);

            mSeasonTextView = Finder.findViewById(itemView, R.id.title_text);
            mSeasonButton = Finder.findViewById(itemView, R.id.show_button);
        }

        @Override
        public void setMainItemClickToExpand() {
            mSeasonButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps can only expand. A season collapses only when another season is expanded.
            if(isExpanded() == false)
                expandView();
        }

        @Override
        protected void expandView() {
            super.expandView();

            disableButton();
        }

        /**
         * An expanded season shows its button in the active colors and makes it unclickable.
         */
        private void disableButton(){
            mSeasonButton.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primaryButtonActiveBackground), PorterDuff.Mode.SRC_ATOP);
            mSeasonButton.setTextColor(ContextCompat.getColor(mContext, R.color.primaryButtonActive));
            mSeasonButton.setClickable(false);
        }

        private void enableButton(){
            mSeasonButton.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.menu_violet_background), PorterDuff.Mode.SRC_ATOP);
            mSeasonButton.setTextColor(ContextCompat.getColor(mContext, R.color.menu_violet_icons));
            mSeasonButton.setClickable(true);
        }

        @Override
        protected void collapseView() {
            super.collapseView();

            enableButton();
        }

        public void bind(Season season, int position) {
            int season_number = season.getNumber();

            if (linearProgram == false) {
                mSeasonTextView.setVisibility(View.GONE);
            }

            if (showMoreEpisodesButton == false || linearProgram == false) {
                mSeasonButton.setVisibility(View.GONE);
            } else {
                mSeasonButton.setVisibility(View.VISIBLE);
            }

            // position is the flat adapter position, which is where the library placed this
            // season's wrapper.
            ParentWrapper parentWrapper = (ParentWrapper) getListItem(position);

            // A negative season number uses the no-season title.
            if (season_number >= 0) {
                mSeasonTextView.setText(mContext.getString(R.string.season_title_format, season.getNumber()));
            } else {
                mSeasonTextView.setText(mContext.getString(R.string.season_title_format_no_season));
            }

            // Resyncs the button with the expansion state, because recycled holders may carry
            // another season's styling.
            if (parentWrapper.isExpanded()) {
                disableButton();
            } else {
                enableButton();
            }
        }
    }

    protected class EpisodeViewHolder extends ChildViewHolder {

        ThumbNetworkImageView mThumbView;

        public EpisodeViewHolder(ThumbNetworkImageView itemView) {
            super(itemView);

            mThumbView = itemView;
        }

        public void bind(Episode episode, int position) {

            mThumbView.setEpisode(episode, ThumbNetworkImageView.DetailsVisibility.OUTSIDE);
            mThumbView.findViewById(R.id.gloob_network_imageview_holder).setBackgroundResource(R.color.black);
            // A new listener is made on each bind so the captured position matches this row.
            mThumbView.setOnClickListener(getEpisodeClickListener(position));
        }
    }
}
