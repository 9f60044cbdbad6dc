/*
 * Checks the analytics hits the app sends while a test drives its screens under Robolectric. Every
 * hit is read back as a map of measurement-protocol parameters from the GoogleAnalytics instance,
 * where "&t" is the hit type, "&cd" the screen name, "&ec", "&ea" and "&el" the event category,
 * action and label, and "&cdN" custom dimensions. Each test first records how many hits already
 * exist and only looks at hits from that index on, so hits left by app start-up or earlier steps
 * cannot satisfy its assertions. The click and shows helpers walk the view tree to press list
 * items by their visible text.
 */
package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.WebAuthActivity;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.services.AppService;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Page views and events reaching the analytics stand-in, and the close-app event of AppService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.class)
public class TrackingTest {

    /**
     * Returns the live hit list of the application's GoogleAnalytics instance; callers index into
     * it, so sizes taken earlier stay valid as hits are appended.
     */
    private static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getHits();
    }

    /** The last hit sent from index from on whose key holds value, or null. */
    private static Map<String, String> hit(int from, String key, String value) {
        List<Map<String, String>> hits = hits();
        // Scans backwards so the newest match wins; with 10 hits and from = 7 only indexes 9, 8
        // and 7 are checked, and if from is at or past the size the loop does not run.
        for (int i = hits.size() - 1; i >= from; i--) {
            // Calling equals on value means a hit that lacks the key yields null and never
            // matches, rather than throwing.
            if (value.equals(hits.get(i).get(key))) {
                return hits.get(i);
            }
        }
        return null;
    }

    private static String label(int from, String category) {
        // Fails with the category as the message when no event of that category was sent since
        // from, instead of a bare NullPointerException on the next line.
        Map<String, String> event = hit(from, "&ec", category);
        assertNotNull(category, event);
        // Every event checked here must carry the one shared action, so only category and label
        // tell events apart.
        assertEquals(TrackManager.TRACKMANAGER_DEFAUL_EVENT_ACTION, event.get("&ea"));
        return event.get("&el");
    }

    /** Clicks the clickable view that shows the text. */
    private static boolean click(View view, String text) {
        // A clickable view is pressed if the text appears anywhere beneath it, so a clickable row
        // wins over any clickable child, since the parent is tested first.
        if (view.hasOnClickListeners() && shows(view, text)) {
            return view.performClick();
        }
        // Depth-first search; the first matching view in child order is clicked and the search
        // stops there.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares the displayed CharSequence exactly, so the match is
            // case-sensitive and partial text does not count.
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void homeAndVideoSendPageViewsAndPlayEvents() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        // Taken before the app starts so the home page view sent on launch falls inside the
        // searched range.
        int from = hits().size();
        MainActivity main = TestSupport.startApp();
        // The home screen is sent as a screen view named "/", with sign-in state and operator in
        // the custom dimensions.
        Map<String, String> home = hit(from, "&cd", "/");
        assertEquals("screenview", home.get("&t"));
        assertEquals("TV Alfa", home.get("&cd1"));
        assertEquals("80321_TV Alfa", home.get("&cd2"));
        assertEquals("logado", home.get("&cd3"));
        // TrackManager keeps the last screen name sent, which the close-app event later reports.
        assertEquals("/", TrackManager.getInstance().getLastPageView());

        // The mosaic item is found by its title text; assertTrue fails the test if no clickable
        // view shows it.
        assertTrue(click(main.getWindow().getDecorView(), "O tesouro do quintal"));
        // The click label is the player's play label prefixed with "home|", as the next assertions
        // show for the same episode.
        assertEquals("home|vod|201||aberto|gloob|infantil|turma-do-quintal|1|1|o-tesouro-do-quintal", label(from, "Clique - Play"));
        final PlayerActivity player = TestSupport.startedActivity(PlayerActivity.class);
        String page = "/videos/turma-do-quintal/o-tesouro-do-quintal";
        assertEquals("screenview", hit(from, "&cd", page).get("&t"));
        assertEquals(page, TrackManager.getInstance().getLastPageView());

        PlaybackShadows.play(player);
        // The play event is polled for because it arrives only after playback starts, not during
        // the play call.
        TestSupport.waitFor("the play event", () -> hit(from, "&ec", "Video - Play") != null);
        assertEquals("vod|201||aberto|gloob|infantil|turma-do-quintal|1|1|o-tesouro-do-quintal", label(from, "Video - Play"));
        assertEquals("turma-do-quintal|o-tesouro-do-quintal", label(from, "RT - Conteudo"));
        assertEquals("tv-alfa", label(from, "RT - Operadora"));
        // Only the prefix is checked for the first-play event.
        assertTrue(label(from, "Video - Primeiro Play").startsWith("vod|201|"));
    }

    /** An episode without season and with number 0 leaves both fields empty, in the mosaic and the player labels. */
    @Test
    public void videoLabelsLeaveMissingSeasonAndNumberEmpty() {
        int from = hits().size();
        MainActivity main = TestSupport.startApp();
        click(main.getWindow().getDecorView(), "Bolhas gigantes");
        assertEquals("home|vod|215||aberto|gloob|infantil|laboratorio-maluco||1|bolhas-gigantes", label(from, "Clique - Play"));
        // Consumes the player intent from the first click so the next call returns the one from
        // the second click.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        click(main.getWindow().getDecorView(), "O grande filme da turma");
        // The film lacks both values, so the two fields before the slug are empty, against "1|1"
        // for the episode in the first test.
        assertEquals("home|vod|227||aberto|gloob|infantil|telecine-kids|||o-grande-filme-da-turma", label(from, "Clique - Play"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Driving the player through pause, stop and destroy is what sends the stop event; the
        // category is spelled with an accent, unlike "Video - Play".
        player.pause().stop().destroy();
        assertEquals("vod|227||aberto|gloob|infantil|telecine-kids|||o-grande-filme-da-turma", label(from, "Vídeo - Stop"));
    }

    /** The app starts AppService; removing the task sends the last page, signed out here, and dispatches. */
    @Test
    public void closingTheAppSendsTheLastPage() {
        // Reads the service intent started when the application came up, before any activity is
        // built here.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        // Building this screen makes its page the last page view, which the close event must
        // report.
        Robolectric.buildActivity(WebAuthActivity.class).setup();
        // Marked after the sign-in screen so its own page view is excluded and only the close
        // event is searched.
        int from = hits().size();

        Robolectric.buildService(AppService.class, service).create().get().onTaskRemoved(new Intent());
        // The category holds two spaces and must match exactly; the label is the last page view,
        // not an event-specific text.
        assertEquals("/bem-vindo/login", label(from, "Clique - Fechar  App"));
        assertEquals("não logado", hit(from, "&t", "event").get("&cd3"));
        // Signed out, the first custom dimension is sent as an empty string rather than left out.
        assertEquals("", hit(from, "&t", "event").get("&cd1"));
        boolean dispatched = false;
        // Dispatch is confirmed through the analytics library's log messages rather than through
        // the hit list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            dispatched |= item.msg.startsWith("dispatch");
        }
        assertTrue(dispatched);
    }
}
