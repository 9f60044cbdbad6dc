/*
 * Robolectric tests of the search screen: the search helper starts the app, opens search from the
 * menu and submits a term by button, enter key or editor action. Answers arrive asynchronously, so
 * tests poll until the episode list has the expected row count and the latest dialog is hidden.
 * The private scrollToEnd helper measures and lays out the scroll content by hand and scrolls to
 * its height, which is what triggers next-page requests. One test swaps the VOD API for a proxy
 * that fails one page call and puts the real API back in a finally block.
 */
package br.com.alsavel.gloobplay;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.fragments.HomeFragment;
import br.com.alsavel.gloobplay.fragments.VideosFragment;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen from the menu, with the replacement server's /search.json and
 * /episodes.json?q= answers (read by SearchRequestObject.fromJson and fromJsonAdditionalData).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.class)
public class SearchTest {

    @Test
    public void searchListsProgramsAndEpisodesAndOpensThem() {
        MainActivity main = search("quintal", null);
        // The first page gives 5 of the 8 episodes that match the term.
        waitForEpisodes(main, 5);

        assertEquals("5 de 8 vídeos encontrados para", text(main, R.id.fragment_search_results_message_resultsCount));
        assertEquals("\"quintal\"", text(main, R.id.fragment_search_results_message_searchTerm));
        ViewGroup programs = main.findViewById(R.id.fragment_search_characters_list);
        assertEquals(1, programs.getChildCount());
        assertEquals("Turma do Quintal", text(programs.getChildAt(0), R.id.search_programs_list_item_name));
        View first = episodes(main).getChildAt(0);
        assertEquals("O tesouro do quintal", text(first, R.id.search_episodes_list_item_episode_title));
        assertEquals("Turma do Quintal", text(first, R.id.search_episodes_list_item_program_name));
        assertEquals("Temporada 1", text(first, R.id.search_episodes_list_item_season));

        // A program opens its screen with the program cached at start (looked up by id).
        programs.getChildAt(0).performClick();
        // A program row starts ProgramActivity with the program passed as a parcelable extra.
        Intent program = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramActivity.class.getName(), program.getComponent().getClassName());
        assertEquals("Turma do Quintal", ((Program) program.getParcelableExtra(ProgramActivity.PROGRAM_KEY)).getTitle());
        assertNull(Program.getCachedProgramById(1));

        // An episode opens the player, which loads it by id (signed in by SSO at start).
        episodes(main).getChildAt(2).performClick();
        final PlayerActivity player = TestSupport.startedActivity(PlayerActivity.class);
        // The player is told to load the episode by id rather than take it from the intent.
        assertTrue(player.getIntent().getBooleanExtra(PlayerActivity.EPISODE_SHOULD_LOAD_KEY, false));
        // The third row's episode title shows only after the player's request by id completes.
        TestSupport.waitFor("the episode loaded by id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Chuva de verão".equals(text(player, R.id.activity_player_details_program_info_ep));
            }
        });
    }

    @Test
    public void scrollingToTheEndFetchesPagesUntilTheLast() {
        MainActivity main = search("quintal", null);
        waitForEpisodes(main, 5);

        scrollToEnd(main);
        // One scroll to the end loads the remaining 3 episodes, giving 8 of 8.
        waitForEpisodes(main, 8);
        assertEquals("8 de 8 vídeos encontrados para", text(main, R.id.fragment_search_results_message_resultsCount));
        assertEquals("Especial de Natal", text(episodes(main).getChildAt(7), R.id.search_episodes_list_item_episode_title));

        // No next page: reaching the end again asks for nothing.
        scrollToEnd(main);
        // The loading dialog is not showing, so reaching the end with no next page starts no
        // request, and the row count stays at 8.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(8, episodes(main).getChildCount());
    }

    /** A next page that fails (offline once) is asked again at the next scroll to the end. */
    @Test
    public void failedPageIsAskedAgainOnTheNextScroll() throws Exception {
        MainActivity main = search("quintal", null);
        waitForEpisodes(main, 5);
        final GloobApi.Gloob real = GloobApi.getForType(RequestType.VOD);
        // A one-element array lets the proxy lambda record that it has already failed once.
        final boolean[] failed = {false};
        TestSupport.swapApi("gloobVod", TestSupport.apiThrough((proxy, method, args) -> {
            if (method.getName().equals("episodesByProgramTitle") && !failed[0]) {
                failed[0] = true;
                // The Retrofit callback is the last argument; only the first page-2 call fails,
                // and later calls go to the real API.
                return TestSupport.failOffline((Callback<?>) args[args.length - 1], "page 2");
            }
            return method.invoke(real, args);
        }));
        try {
            scrollToEnd(main);
            // Wait until the failure has been delivered and the loading dialog has closed before
            // scrolling again.
            TestSupport.waitFor("the failed page", () -> failed[0] && !ShadowDialog.getLatestDialog().isShowing());
            ((ScrollView) main.findViewById(R.id.fragment_search_scroll)).scrollTo(0, 0);
            // The scroll back to the top first makes this a real change, since scrolling to the
            // offset the view is already at does not report a scroll.
            scrollToEnd(main);
            waitForEpisodes(main, 8);
            assertEquals("8 de 8 vídeos encontrados para", text(main, R.id.fragment_search_results_message_resultsCount));
        } finally {
            // The real API is put back in any case so later tests do not see the proxy.
            TestSupport.swapApi("gloobVod", real);
        }
    }

    /** The user leaves search (back cancels the dialog, back again goes home) before the answer. */
    @Test
    public void answerAfterLeavingSearchIsIgnored() {
        MainActivity main = search("quintal", null);
        // Cancelling the loading dialog and going back leaves search before its answer arrives.
        ShadowDialog.getLatestDialog().cancel();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
        // Running the clock lets the late answer arrive with the search screen gone; the test
        // passes if handling it throws nothing.
        TestSupport.runFor(3000);
    }

    @Test
    public void termWithoutEpisodesShowsEmptyMessageAndLinkToVideos() {
        // IME_ACTION_DONE goes through the field's editor action.
        final MainActivity main = search("xyz", EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor("the empty state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.fragment_search_empty_results).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Nenhum resultado para \"xyz\"", text(main, R.id.fragment_search_empty_results_message));
        // With no episodes, the results block is hidden and only the empty message shows.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_search_results).getVisibility());

        // The link starts a new MainActivity showing the videos fragment.
        main.findViewById(R.id.fragment_search_see_programs).performClick();
        assertTrue(TestSupport.startedActivity(MainActivity.class).getCurrentFragment() instanceof VideosFragment);
    }

    @Test
    public void signedOutEpisodeAsksForProfile() {
        final List<Map<String, String>> hits = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getHits();
        // The number of analytics hits before the search, so that only this test's search hits are
        // counted.
        final int before = hits.size();
        MainActivity main = search("espaço", KeyEvent.KEYCODE_ENTER);
        // The enter key runs the search twice (the key listener and the editor action): both
        // answers arrive here, not in the next test.
        TestSupport.waitFor("both searches", () -> hits.stream().skip(before)
                .filter(hit -> "Geral - Busca".equals(hit.get("&ec"))).count() == 2);
        waitForEpisodes(main, 5);
        // Signing out after the results load makes an episode tap start profile creation instead
        // of the player.
        Session.signOut();
        episodes(main).getChildAt(0).performClick();
        assertEquals(CreateProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts the app, opens search from the menu and searches the term with the button, the
     * keyboard's enter key (KEYCODE_ENTER) or its done action (IME_ACTION_DONE).
     */
    private static MainActivity search(String term, Integer key) {
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_search);
        EditText field = main.findViewById(R.id.fragment_search_editext);
        field.setText(term);
        // A null key means the search button; an int is compared to the Integer by unboxing, so
        // key must not be null past this point.
        if (key == null) {
            main.findViewById(R.id.fragment_search_bt).performClick();
        } else if (key == KeyEvent.KEYCODE_ENTER) {
            // Only a key-down event is dispatched, and that alone starts the search.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            // Any other value is taken as an editor action code.
            field.onEditorAction(key);
        }
        return main;
    }

    private static ViewGroup episodes(MainActivity main) {
        return main.findViewById(R.id.fragment_search_episodes_list);
    }

    private static void waitForEpisodes(final MainActivity main, final int count) {
        TestSupport.waitFor(count + " episode rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the row count alone can match before the loading
                // dialog has closed.
                return episodes(main).getChildCount() == count && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private static void scrollToEnd(MainActivity main) {
        ScrollView scroll = main.findViewById(R.id.fragment_search_scroll);
        View content = scroll.getChildAt(0);
        // A height spec of 0 is UNSPECIFIED, so the content measures at its full height, and the
        // layout makes getHeight report that height.
        content.measure(View.MeasureSpec.makeMeasureSpec(scroll.getWidth(), View.MeasureSpec.EXACTLY), 0);
        content.layout(0, 0, scroll.getWidth(), content.getMeasuredHeight());
        // ScrollView limits the offset to its scroll range, so scrolling to the content height
        // lands at the very end.
        scroll.scrollTo(0, content.getHeight());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
