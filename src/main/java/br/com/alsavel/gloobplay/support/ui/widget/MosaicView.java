/*
 * Builds one page of the home mosaic from a list of games and a list of episodes given to its only
 * constructor. init inflates the page layout. It binds tiles only when there are exactly 3 games
 * and 6 episodes, and it finds each tile's view id at runtime from a numbered name. Each tile view
 * is tagged with its list index. The click listeners read that index back, record the chosen item
 * in mCurrentGame or mCurrentEpisode, and tell a MainActivity host about the click. They then log
 * a tracking event whose label reads that recorded item, and open the game stage, the player or
 * profile creation.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.GameStageActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ListUtils;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.Urls;

import java.util.List;

/**
 * <p>This class is responsible for providing views dinamically
 * to fill the layout with the data passed through the constructor method.</p>
 */
public class MosaicView extends RelativeLayout {

    /**
     * Fixed constants for maximum videos.
     */
    public final static int MOSAIC_MAX_VIDEOS = 18;
    public final static int MOSAIC_MAX_VIDEOS_OPEN = 8;
    public final static int MOSAIC_MAX_VIDEOS_CLOSED = 6;
    public final static int MOSAIC_MAX_VIDEOS_TELECINE = 4;

    /**
     * init requires exactly this many games and MOSAIC_TOTAL_VIDEOS_THUMB episodes. Any other size
     * leaves the inflated page with no data and no click listeners.
     */
    public final static int MOSAIC_TOTAL_GAMES_THUMB = 3;
    public final static int MOSAIC_TOTAL_VIDEOS_THUMB = 6;
    public final static int MOSAIC_TOTAL_REPETITION = 3;

    private List<Game> mGames;
    private List<Episode> mVideos;
    private Intent createProfileIntent;

    /**
     * Set by a click listener just before its tracking event, because the event label is built
     * from these fields.
     */
    private Game mCurrentGame;
    private Episode mCurrentEpisode;
    private FragmentActivity mContext;

    /** Initialisation method with params
     * @param context Activity that is inflating this view
     * @param games List of games to make the mosaic
     * @param videos List of videos to make the mosaic */
    public MosaicView(FragmentActivity context, List<Game> games, List<Episode> videos){
        // The lists are stored before init because init reads them to size and fill the tiles.
        super(context);

        mGames = games;
        mVideos = videos;

        init(context, null);
    }

    /** Method to initial mosaic building.
     * <p>Will create the mosaic using the data passing through the constructor methods.</p>
     * @param context Activity that is inflating this view
     * @param attrs AttributeSet for the XML inflate the view
     */
    private void init(FragmentActivity context, AttributeSet attrs) {

        this.mContext = context;

        inflate(context, R.layout.mosaic_page, this);

        //Since we know the maximum quantity of games and videos here, we can test if lists have the
        // correct amount of data. Returning mosaic empty case to have any kind of "bug"
        if (mGames.size() != MOSAIC_TOTAL_GAMES_THUMB || mVideos.size() != MOSAIC_TOTAL_VIDEOS_THUMB) {
            // For example, 2 games and 6 episodes returns here and leaves the layout's placeholder
            // tiles. A null list would throw at the size check.
            return;
        }

        //Adding games for Mosaic View
        for(int i = 0; i < mGames.size(); i++) {
            // Layout ids are numbered from 1, so list index 0 maps to game_frame_1_img,
            // game_frame_1 and game_frame_1_txt.
            int j = i + 1;
            Game game = mGames.get(i);

            String str_game_image = String.format("game_frame_%d_img", j);
            String str_game_holder = String.format("game_frame_%d", j);
            String str_game_label = String.format("game_frame_%d_txt", j);

            // getIdentifier returns 0 when no id has that name, so the layout must define each
            // numbered id for counts 1 to 3.
            int id_game_img = context.getResources().getIdentifier(str_game_image, "id", GloobApplication.application().getPackageName());
            int id_game_txt = context.getResources().getIdentifier(str_game_label, "id", GloobApplication.application().getPackageName());
            int id_game_holder = context.getResources().getIdentifier(str_game_holder, "id", GloobApplication.application().getPackageName());


            ThumbNetworkImageView gameImage = Finder.findViewById(this, id_game_img);
            GloobTextView gameText = Finder.findViewById(this, id_game_txt);
            RelativeLayout gameHolder = Finder.findViewById(this, id_game_holder);

            gameImage.setProgressOn();
            gameText.setText(game.getName());
            gameImage.setGame(game);
            gameImage.setDetailsVisibility(View.GONE);

            gameImage.setOnClickListener(gamesOnClickListener);
            gameHolder.setOnClickListener(gamesOnClickListener);

            // The image and its holder share the list index, so a tap on either resolves to the
            // same game in gamesOnClickListener.
            gameImage.setTag(i);
            gameHolder.setTag(i);

        }

        //Adding videos for Mosaic View
        for(int i = 0; i < mVideos.size(); i++) {

            int j = i + 1;
            Episode episode = mVideos.get(i);

            // Episode tiles are named ep_frame_1 to ep_frame_6, one per list position.
            String str_ep_image = String.format("ep_frame_%d", j);
            int id_episode_img = context.getResources().getIdentifier(str_ep_image, "id", GloobApplication.application().getPackageName());

            ThumbNetworkImageView episodeImage = Finder.findViewById(this, id_episode_img);

            episodeImage.setEpisode(episode, ThumbNetworkImageView.DetailsVisibility.VISIBLE);
            episodeImage.setOnClickListener(videosOnClickListener);
            episodeImage.setProgressOn();

            // The tag stores the list index that videosOnClickListener uses to find this episode.
            episodeImage.setTag(i);

        }
    }

    /**
     * Field initializers run before the constructor body calls init, so this listener and the
     * others already exist when init attaches them.
     */
    private final OnClickListener gamesOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyMosaicClick();
            // Unboxes the Integer index set by init. A view without that tag would throw here.
            int index = (int) v.getTag();
            final Game game = mGames.get(index);
            mCurrentGame = game;

            // The event is logged after mCurrentGame is set, because playGameEvent builds its
            // label from that field.
            TrackManager.getInstance().trackEvent(playGameEvent);

            Intent gameStageIntent = new Intent(mContext, GameStageActivity.class);
            gameStageIntent.putExtra(GameStageActivity.BUNDLE_GAME_KEY, game);
            mContext.startActivity(gameStageIntent);
        }
    };

    private final OnClickListener videosOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            final Episode episode = mVideos.get(index);

            notifyMosaicClick();
            // The episode plays when it is not blocked, or when the user is signed in and the
            // session has a profile. For example, a blocked episode with no one signed in goes to
            // profile creation instead.
            if ((Session.isSignedIn() && ProfileManager.hasProfileInCurrentSession()) || !episode.isBlocked()) {

                mCurrentEpisode = episode;

                TrackManager.getInstance().trackEvent(playEpisodeEvent);

                Intent playerIntent = new Intent(mContext, PlayerActivity.class);
                playerIntent.putExtra(PlayerActivity.EPISODE_EXTRA_KEY, episode);
                // The whole mosaic list goes along with the chosen episode, so the player has the
                // related videos.
                playerIntent.putParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY, ListUtils.listToParcelableList(mVideos));
                // The title carries the list size, so a full mosaic reads "(6)".
                playerIntent.putExtra(PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY, String.format("VÍDEOS EM DESTAQUE (%d)", mVideos.size()));

                mContext.startActivity(playerIntent);

            } else {

                mContext.startActivity(getCreateProfileIntent());
                // The host activity is closed after it starts profile creation, so going back does
                // not return to this mosaic.
                mContext.finish();
            }
        }
    };

    private final TrackManager.ITrackableEvent playEpisodeEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Play";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // Builds a pipe-separated label. The field after the id is always empty. The season is
            // empty when there is no season, and the episode number is empty when it is 0.
            // Category, program title and episode title are slugified.
            return String.format(
                    "home|vod|%s||%s|gloob|%s|%s|%s|%s|%s",
                    String.valueOf(mCurrentEpisode.getId()),
                    mCurrentEpisode.isBlocked() ? "fechado" : "aberto",
                    Urls.slugify(mCurrentEpisode.getCategory()),
                    Urls.slugify(mCurrentEpisode.getProgram().getTitle()),
                    mCurrentEpisode.getSeason() == null ? "" : String.valueOf(mCurrentEpisode.getSeason().getNumber()),
                    mCurrentEpisode.getNumber() == 0 ? "" : String.valueOf(mCurrentEpisode.getNumber()),
                    Urls.slugify(mCurrentEpisode.getTitle())
            );
        }
    };

    private final TrackManager.ITrackableEvent playGameEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Jogar";
        }

        @Override
        public String getLabelForTrack(String... params) {
            return String.format("home|%s", Urls.slugify(mCurrentGame.getName()));
        }
    };

    /**
     * Only a MainActivity host gets the home-click notice. Any other activity skips it.
     */
    private void notifyMosaicClick() {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).notifyHomeClick();
        }
    }

    @NonNull
    private Intent getCreateProfileIntent() {
        // The intent is built on the first blocked click and reused after that.
        if(createProfileIntent == null) {
            createProfileIntent = new Intent(mContext, CreateProfileActivity.class);
        }
        return createProfileIntent;
    }

}
