/*
 * Reads the games cached under DispatcherActivity.CACHED_GAMES_KEY, sorts them through
 * Game.compareTo and shows them in a grid through GridGamesAdapter. The page view is tracked in
 * onCreate, so it is counted once per fragment instance and not each time the view is rebuilt.
 */
package br.com.alsavel.gloobplay.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.GloobActivity;
import br.com.alsavel.gloobplay.adapters.GridGamesAdapter;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.SharedCache;

import java.util.Collections;
import java.util.List;

/**
 * Games tab: every cached game, in Game's own order. A tap opens the game.
 */
public class GamesFragment extends GloobFragment {

    public static GamesFragment newInstance() {
        GamesFragment fragment = new GamesFragment();
        // An empty Bundle, so getArguments never returns null for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_games;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<Game> games = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_GAMES_KEY, Game.class);
        // Sorts the returned list in place, lowest order first: orders 3, 1, 2 are shown as 1, 2,
        // 3. An empty list gives an empty grid.
        Collections.sort(games);

        GridView gridView = Finder.findViewById(mView, R.id.fragment_games_gridview);
        // No program or episode: the games are not opened from a video.
        gridView.setAdapter(new GridGamesAdapter((GloobActivity) getActivity(), games, null, null));
    }

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return "/jogos";
        }
    };
}
