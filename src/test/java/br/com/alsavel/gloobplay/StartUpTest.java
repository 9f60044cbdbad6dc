/*
 * Starts the app as the launcher does, against the stub server, and checks what
 * DispatcherActivity's warm-up leaves in SharedCache and preferences. That covers the providers,
 * games, every program page, the live episode and a mosaic built from open, closed and
 * program-1615 slices. Failure cases stop the server or put a proxy from TestSupport.apiThrough
 * into one GloobApi field, so one request fails or mosaic pages stop early. Each of those tests
 * puts the field back in finally. The last test calls ListUtils.mergeEpisodeLists directly, with
 * lists built by episodes and read back by ids.
 */
package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.view.View;

import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Provider;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.network.requests.objects.MosaicRequestObject;
import br.com.alsavel.gloobplay.support.GloobPreferences;
import br.com.alsavel.gloobplay.support.ListUtils;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.SharedCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Start-up from the launcher: warm-up, caches, SSO, the mosaic slices and the reconnect view. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * The cast gives callers a typed list; key and class must match what DispatcherActivity
     * stored, or the elements will not be of that type.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> cached(String key, Class<T> type) {
        return SharedCache.getInstance().retrieveList(key, type);
    }

    @Test
    public void warmsUpSignsInAndOpensHome() {
        // The preferences are emptied as each test's application starts, so there is no session
        // before start-up.
        assertFalse(Session.isSignedIn());
        TestSupport.startApp();

        assertTrue("SSO signed in", Session.isSignedIn());
        assertEquals("Gloob", ProfileManager.getCurrentProfile().getName());
        assertEquals(1, ProfileManager.getAllProfiles().size());
        assertTrue(GloobPreferences.getInstance().getString(DispatcherActivity.WELCOME_IMAGE_URL).endsWith("/img/welcome.png"));
        assertEquals(3, cached(DispatcherActivity.CACHED_PROVIDERS_KEY, Provider.class).size());
        assertEquals(9, cached(DispatcherActivity.CACHED_GAMES_KEY, Game.class).size());
        // Programs arrive in pages; 6 holds only if every page was fetched.
        assertEquals("all program pages", 6, cached(DispatcherActivity.CACHED_PROGRAMS_KEY, Program.class).size());
        Episode live = (Episode) SharedCache.getInstance().retrieveObject(DispatcherActivity.CACHED_LIVE_KEY, Episode.class);
        assertTrue(live.isLive());
        assertEquals(9001, live.getVideoId());

        // 1615 has two episodes, so the closed slice takes 6 + 2; 1615 episodes never repeat in
        // the open or closed slices (removeTelecine).
        List<Episode> mosaic = cached(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class);
        // 18 = 2 of program 1615 + 8 closed + 8 open.
        assertEquals(18, mosaic.size());
        int telecine = 0;
        int closed = 0;
        HashSet<Integer> ids = new HashSet<>();
        for (Episode episode : mosaic) {
            ids.add(episode.getId());
            if (episode.getProgram().getId() == 1615) {
                telecine++;
            } else if (episode.isBlocked()) {
                closed++;
            }
        }
        // 18 distinct ids shows that no episode sits in two slices.
        assertEquals(18, ids.size());
        assertEquals(2, telecine);
        assertEquals(8, closed);
    }

    @Test
    public void failedRequestShowsReconnectAndRetryCompletes() {
        // With the server stopped every request fails. The restart in finally serves the retry and
        // later tests even if the wait fails.
        TestSupport.server().stop();
        final DispatcherActivity dispatcher;
        try {
            dispatcher = Robolectric.buildActivity(DispatcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            TestSupport.waitFor("the reconnect view", () -> dispatcher.findViewById(R.id.activity_dispatcher_reconnect).getVisibility() == View.VISIBLE);
            // The progress view is hidden while the reconnect view shows.
            assertEquals(View.GONE, dispatcher.findViewById(R.id.activity_dispatcher_progress).getVisibility());
        } finally {
            StubServer.start();
        }
        // With the server back, the retry hides the reconnect view at once and runs the warm-up to
        // the ad screen. Closing that screen opens MainActivity, with the full 18-episode mosaic
        // cached.
        dispatcher.findViewById(R.id.activity_dispatcher_reconnect_button).performClick();
        assertEquals(View.GONE, dispatcher.findViewById(R.id.activity_dispatcher_reconnect).getVisibility());
        TestSupport.waitFor("the ad screen", () -> dispatcher.findViewById(R.id.fragment_banner_ads_close) != null);
        dispatcher.findViewById(R.id.fragment_banner_ads_close).performClick();
        TestSupport.startedActivity(MainActivity.class);
        assertEquals(18, cached(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class).size());
    }

    /** Only the providers failed; the retry ends the warm-up once, with no page taken twice. */
    @Test
    public void retryAfterOneFailureFinishesOnce() throws Exception {
        TestSupport.server();
        // The real providers API is kept so the proxy can pass calls on and finally can put it
        // back.
        final GloobApi.Gloob providers = GloobApi.getForType(RequestType.PROVIDERS);
        final boolean[] failed = {false};
        TestSupport.swapApi("gloobProviders", TestSupport.apiThrough((proxy, method, args) -> {
            if (failed[0]) {
                return method.invoke(providers, args);
            }
            // Only the first call fails: it posts a network error as Retrofit does offline, and
            // the proxy returns null in place of the call's result.
            failed[0] = true;
            return TestSupport.failOffline((Callback<?>) args[0], "providers");
        }));
        try {
            final DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // Waits for a "Loading:" log line in which no flag but providersLoadingDone is false.
            // Removing that exact text leaves no "false", so every other request has finished
            // before the retry.
            TestSupport.waitFor("every other request", () -> ShadowLog.getLogsForTag(DispatcherActivity.class.getName()).stream()
                    .anyMatch(log -> log.msg.startsWith("Loading:") && !log.msg.replace("providersLoadingDone: false", "").contains("false")));
            dispatcher.findViewById(R.id.activity_dispatcher_reconnect_button).performClick();
            TestSupport.waitFor("the ad screen", () -> dispatcher.findViewById(R.id.fragment_banner_ads_close) != null);
            // The extra 1.5 s gives a second completion time to show.
            TestSupport.runFor(1500);
        } finally {
            TestSupport.swapApi("gloobProviders", providers);
        }
        // A single AdView log means the warm-up finished once.
        assertEquals("ads loaded", 1, ShadowLog.getLogsForTag("AdView").size());
        // Still 6 programs and 18 distinct mosaic ids: no page was added twice.
        assertEquals(6, cached(DispatcherActivity.CACHED_PROGRAMS_KEY, Program.class).size());
        assertEquals(18, new HashSet<>(ids(cached(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class))).size());
    }

    /** Only the first page of open (5) and of closed episodes (4 and a Telecine one) exists; the mosaic keeps what there is. */
    @Test
    @SuppressWarnings("unchecked")
    public void shortCatalogStillWarmsUp() throws Exception {
        TestSupport.server();
        final GloobApi.Gloob vod = GloobApi.getForType(RequestType.VOD);
        // The next field is private, so it is opened to be cleared.
        final Field next = MosaicRequestObject.class.getDeclaredField("next");
        next.setAccessible(true);
        TestSupport.swapApi("gloobVod", TestSupport.apiThrough((proxy, method, args) -> {
            // Only mosaicData calls whose second argument is set get the wrapped callback (index
            // 4); all other calls reach the real API unchanged.
            if (method.getName().equals("mosaicData") && args[1] != null) {
                final Callback<MosaicRequestObject> callback = (Callback<MosaicRequestObject>) args[4];
                args[4] = new Callback<MosaicRequestObject>() {
                    @Override
                    public void success(MosaicRequestObject page, Response response) {
                        try {
                            // Clearing next before the real callback sees the page makes each
                            // wrapped page the last one.
                            next.set(page, null);
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                        callback.success(page, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                };
            }
            return method.invoke(vod, args);
        }));
        try {
            final DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            TestSupport.waitFor("the ad screen", () -> dispatcher.findViewById(R.id.fragment_banner_ads_close) != null);
        } finally {
            TestSupport.swapApi("gloobVod", vod);
        }
        // 5 open, 4 closed and 2 of program 1615 give 11, fewer than the usual 18.
        assertEquals(5 + 4 + 2, cached(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class).size());
    }

    /** The shorter list is spread evenly through the longer; a missing list gives the other back. */
    @Test
    public void mergeInterleavesMosaicSlices() {
        List<Episode> longer = episodes(1, 2, 3, 4, 5, 6);
        // Six with two gives 1, 2, 11, 3, 4, 5, 12, 6; the next line shows that argument order
        // does not change it.
        assertEquals(Arrays.asList(1, 2, 11, 3, 4, 5, 12, 6), ids(ListUtils.mergeEpisodeLists(longer, episodes(11, 12))));
        assertEquals(Arrays.asList(1, 2, 11, 3, 4, 5, 12, 6), ids(ListUtils.mergeEpisodeLists(episodes(11, 12), longer)));
        // With one, 11 goes after the second episode and the rest follow in order.
        assertEquals(Arrays.asList(1, 2, 11, 3, 4, 5, 6), ids(ListUtils.mergeEpisodeLists(longer, episodes(11))));
        // 8 merged with 2 gives 10, then with 8 gives 18: nothing is dropped.
        assertEquals(18, ListUtils.mergeEpisodeLists(ListUtils.mergeEpisodeLists(episodes(1, 2, 3, 4, 5, 6, 7, 8),
                episodes(11, 12)), episodes(21, 22, 23, 24, 25, 26, 27, 28)).size());
        // A null or empty list gives back the other list itself.
        assertSame(longer, ListUtils.mergeEpisodeLists(longer, null));
        assertSame(longer, ListUtils.mergeEpisodeLists(new ArrayList<Episode>(), longer));
    }

    /**
     * Only ids are set; the merge is checked by id alone.
     */
    private static List<Episode> episodes(int... ids) {
        List<Episode> list = new ArrayList<>();
        for (int id : ids) {
            Episode episode = new Episode();
            episode.setId(id);
            list.add(episode);
        }
        return list;
    }

    private static List<Integer> ids(List<Episode> list) {
        List<Integer> ids = new ArrayList<>();
        for (Episode episode : list) {
            ids.add(episode.getId());
        }
        return ids;
    }
}
