/*
 * Shows a grid of games linked to one episode, with a button that hands control back to video
 * playback. newInstance stores the games and the episode in the argument Bundle, onCreate reads
 * them back, and onViewCreated passes them to a GridGamesAdapter, so the arguments must be set
 * before the view is created. The back button sends a START_PLAYING local broadcast and then
 * removes this fragment through the activity's support fragment manager.
 */
package br.com.alsavel.gloobplay.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.GloobActivity;
import br.com.alsavel.gloobplay.adapters.GridGamesAdapter;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ui.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

public class GamesShortcutFragment extends GloobFragment {

    /**
     * Argument keys written by newInstance and read by onCreate; both sides must use these same
     * constants.
     */
    private static final String GAMES_LIST_KEY = "GamesShortcutFragment.GAMES_LIST_KEY";
    private static final String EPISODE_KEY = "GamesShortcutFragment.EPISODE_KEY";

    private ExpandableHeightGridView mGridView;
    private List<Game> mGames;
    private GridGamesAdapter mGridAdapter;

    private Episode mEpisode;

    /**
     * The games must be an ArrayList because putParcelableArrayList only accepts that type, and
     * Game and Episode must be Parcelable to go into the Bundle.
     */
    public static GamesShortcutFragment newInstance(ArrayList<Game> games, Episode episode) {
        GamesShortcutFragment fragment = new GamesShortcutFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(GAMES_LIST_KEY, games);
        args.putParcelable(EPISODE_KEY, episode);
        fragment.setArguments(args);

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only absent if the fragment was built without newInstance, in which case
        // mGames and mEpisode stay null.
        if (getArguments() != null) {
            mGames = getArguments().getParcelableArrayList(GAMES_LIST_KEY);
            mEpisode = getArguments().getParcelable(EPISODE_KEY);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_games_shortcut;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridView = Finder.findViewById(mView, R.id.fragment_games_shortcut_gridview);

        mView.findViewById(R.id.fragment_games_shortcut_back_video).setOnClickListener(keepPlayingClickListener);

        // The adapter receives the episode twice: once directly and once through its program.
        mGridAdapter = new GridGamesAdapter((GloobActivity) getActivity(), mGames, mEpisode.getProgram(), mEpisode);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setExpanded(true);
    }

    private final View.OnClickListener keepPlayingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Playback is resumed by a local broadcast, not by a direct call into the activity,
            // and the fragment then takes itself off screen.
            broadcastManager.sendLocalBroadcast(BroadcastManager.Action.START_PLAYING);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction().remove(GamesShortcutFragment.this).commit();
        }
    };

    /**
     * The click listener above reads this field only when clicked, so declaring it later does not
     * leave it null.
     */
    private final BroadcastManager broadcastManager = new BroadcastManager();

}
