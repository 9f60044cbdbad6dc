/*
 * Checks the games list from two entry points, the main menu's games tab and the shortcut opened
 * over the video player, against the expected ORDER. It also checks that tapping a game starts
 * GameStageActivity. The tab test follows the stage to the URL it loads and to its back button.
 * The shortcut test plays sample media under PlaybackShadows and checks four things: the video
 * pauses while the shortcut is up, the analytics label joins program, episode and game slugs,
 * closing resumes playback, and closing removes the fragment. names() reads items through the
 * adapter, so the check does not depend on how many children the grid has laid out.
 */
package br.com.alsavel.gloobplay;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.GameStageActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.fragments.GamesFragment;
import br.com.alsavel.gloobplay.fragments.GamesShortcutFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.support.Urls;

import com.google.android.gms.analytics.GoogleAnalytics;

import com.selvoro.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The games tab (GamesFragment, GridGamesAdapter, in Game's order) opening a game in
 * GameStageActivity, and the games shortcut over a playing video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.class)
public class GamesTest {

    /** The games of stubs/data/apps.json by their "order". */
    private static final List<String> ORDER = Arrays.asList("Quebra-cabeça do Quintal", "Corrida Espacial",
            "Memória da Floresta", "Pinta e Borda", "Ligue os Pontos", "Laboratório de Bolhas", "Quiz Gloob",
            "Caça-Palavras", "Música Maluca");

    @Test
    public void gameFromMenuOpensInItsStageAndCloses() {
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_games);
        assertTrue(main.getCurrentFragment() instanceof GamesFragment);
        GridView grid = main.findViewById(R.id.fragment_games_gridview);
        assertEquals(ORDER, names(grid));

        // The second item, "Corrida Espacial", is expected to load /games/1/ on the host of
        // api_url_vod, keeping only its scheme and authority and dropping any path that URL has.
        grid.getChildAt(1).performClick();
        GameStageActivity stage = TestSupport.startedActivity(GameStageActivity.class);
        WebView web = stage.findViewById(R.id.activity_game_stage_webview);
        Uri api = Uri.parse(stage.getString(R.string.api_url_vod));
        assertEquals(api.getScheme() + "://" + api.getAuthority() + "/games/1/", shadowOf(web).getLastLoadedUrl());

        // The click goes to the arrow's inner touch area, which is the view that carries the
        // listener, not to the back button view itself.
        stage.findViewById(R.id.activity_game_stage_bt_back).findViewById(R.id.bt_arrow_previous_touch_area).performClick();
        assertTrue(stage.isFinishing());
    }

    @Test
    public void shortcutPausesTheVideoAndItsCloseResumesPlayback() {
        // Registered before the app starts, so the player's signed data source is known; 600000 ms
        // is long enough that the video cannot end during the test.
        PlaybackShadows.addMedia("sample.mp4", 600000);
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.ep_frame_1).performClick();
        final PlayerActivity activity = TestSupport.startedActivity(PlayerActivity.class);
        final Player player = PlaybackShadows.play(activity);

        // As with the stage's back button, the tap target is the square button's inner touch area.
        activity.findViewById(R.id.activity_player_bt_games).findViewById(R.id.bt_square_touch_area).performClick();
        // The shortcut fragment appears only after the click's posted work runs, so its grid is
        // polled for.
        TestSupport.waitFor("the games shortcut", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.fragment_games_shortcut_gridview) != null;
            }
        });
        // The video must already be paused as soon as the shortcut's grid exists.
        assertFalse(player.isPlaying());
        GridView grid = activity.findViewById(R.id.fragment_games_shortcut_gridview);
        assertEquals(ORDER, names(grid));

        // A game here is tracked with the paused episode.
        grid.getChildAt(0).performClick();
        // Read from the player activity's shadow, since the shortcut runs inside PlayerActivity.
        assertEquals(GameStageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Episode episode = activity.getIntent().getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY);
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getHits();
        // The last hit is the click's event. For the first game, "Quebra-cabeça do Quintal"
        // becomes "quebra-cabeca-do-quintal" after the program and episode slugs, each separated
        // by "|".
        assertEquals(Urls.slugify(episode.getProgram().getTitle()) + "|" + Urls.slugify(episode.getTitle())
                + "|quebra-cabeca-do-quintal", hits.get(hits.size() - 1).get("&el"));

        activity.findViewById(R.id.fragment_games_shortcut_back_video).performClick();
        // Playback resumes asynchronously after the close, so it is polled rather than asserted at
        // once.
        TestSupport.waitFor("playback again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        });
        // Closing must remove the shortcut fragment, not just hide it.
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof GamesShortcutFragment);
        }
    }

    /** The names the grid's items show, in order. */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // With a null convertView the adapter builds a fresh item for each position, so every
            // entry is read, even ones the grid has not laid out.
            View item = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) item.findViewById(R.id.grid_games_item_txt)).getText().toString());
        }
        return names;
    }
}
