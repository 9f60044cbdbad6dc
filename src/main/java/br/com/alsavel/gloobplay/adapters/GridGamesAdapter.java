/*
 * Binds each Game of the given list to a recycled grid item and handles taps on those items. A tap
 * stores the chosen game, tracks a "Clique - Jogar" event and starts GameStageActivity with the
 * game as a parcelable extra. The list is shown in the order the caller passes. mCurrentGame is
 * the state shared between the click listener and the event's label, so the label always names the
 * game of the last tap.
 */
package br.com.alsavel.gloobplay.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.GameStageActivity;
import br.com.alsavel.gloobplay.activities.GloobActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import java.util.List;

/**
 * Grid of game thumbs; a tap opens the game. The program and episode are those of the video the
 * games were opened from (both null in the games tab) and only label the tracked click.
 */
public class GridGamesAdapter extends BaseAdapter {

    private final GloobActivity mActivity;
    private final List<Game> mGames;
    private final Program mProgram;
    private final Episode mEpisode;

    /**
     * Set by each tap and read by playGameEvent's label; it is null until the first tap.
     */
    private Game mCurrentGame;

    public GridGamesAdapter(GloobActivity activity, List<Game> games, Program program, Episode episode) {
        mActivity = activity;
        mGames = games;
        mProgram = program;
        mEpisode = episode;
    }

    @Override
    public int getCount() {
        return mGames.size();
    }

    @Override
    public Object getItem(int position) {
        return mGames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled item still has its old tag and listener; both are set again below, so the
        // reused view points at the new position's game.
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.grid_games_item, parent, false);
        }
        Game game = mGames.get(position);

        ThumbNetworkImageView gameImage = Finder.findViewById(view, R.id.grid_games_item_img);
        GloobTextView gameText = Finder.findViewById(view, R.id.grid_games_item_txt);

        gameImage.setProgressOn();
        gameText.setText(game.getName());
        gameImage.setGame(game);
        gameImage.setDetailsVisibility(View.GONE);

        // The position is read back by the click listener; the whole item takes the clicks.
        view.setTag(position);
        view.setOnClickListener(gameClickListener);
        return view;
    }

    private final View.OnClickListener gameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in getView maps the tapped item back to its game; the cast unboxes the
            // Integer.
            mCurrentGame = mGames.get((int) v.getTag());
            TrackManager.getInstance().trackEvent(playGameEvent);

            Intent gameStageIntent = new Intent(mActivity, GameStageActivity.class);
            gameStageIntent.putExtra(GameStageActivity.BUNDLE_GAME_KEY, mCurrentGame);
            mActivity.startActivity(gameStageIntent);
        }
    };

    private final TrackManager.ITrackableEvent playGameEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Jogar";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // "jogos|<game>" in the games tab, "<program>|<episode>|<game>" over a video.
            if (mEpisode == null) {
                return String.format("jogos|%s", Urls.slugify(mCurrentGame.getName()));
            }
            // With an episode but no program the first field is empty, e.g. "|<episode>|<game>";
            // an episode is needed for this branch, a program is not.
            return String.format("%s|%s|%s", mProgram != null ? Urls.slugify(mProgram.getTitle()) : "",
                    Urls.slugify(mEpisode.getTitle()), Urls.slugify(mCurrentGame.getName()));
        }
    };
}
