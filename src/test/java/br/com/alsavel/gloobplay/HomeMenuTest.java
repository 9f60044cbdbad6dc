/*
 * Exercises MainActivity after TestSupport.startApp. It covers the menu entries and the fragments
 * or activities they open, and the home mosaics built from lists DispatcherActivity cached in
 * SharedCache. It also covers the sign-in rules for blocked videos and live, back navigation, the
 * timed live alert and, under a tablet qualifier, the paged program row. Expected content is read
 * back from SharedCache by key, so assertions follow whatever the stub data holds rather than
 * fixed ids. Time moves only through idle(), which advances the main looper's clock. touch() and
 * swipe() send synthetic MotionEvents straight to the row.
 */
package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.GameStageActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.PlayerLiveActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.fragments.GamesFragment;
import br.com.alsavel.gloobplay.fragments.HomeFragment;
import br.com.alsavel.gloobplay.fragments.SearchFragment;
import br.com.alsavel.gloobplay.fragments.VideosFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.TimerSingleton;
import br.com.alsavel.gloobplay.support.ui.widget.MosaicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen (mosaics, the tablet program row) and the menu of MainActivity, from the
 * app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    @Test
    public void menuOpensEachEntry() {
        MainActivity main = TestSupport.startApp();
        View overlay = main.findViewById(R.id.activity_main_overlay);

        main.findViewById(R.id.gloob_menu_bt_menu_expand).performClick();
        // Lets 300 ms of posted and delayed work run before the overlay is checked, here and after
        // the games tap below.
        idle(300);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        main.findViewById(R.id.gloob_menu_bt_games).performClick();
        idle(300);
        assertTrue(main.getCurrentFragment() instanceof GamesFragment);
        // Picking an entry from the expanded menu also hides the overlay again.
        assertEquals(View.GONE, overlay.getVisibility());

        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_search);
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_videos);
        assertTrue(main.getCurrentFragment() instanceof VideosFragment);
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_home);
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
        // Returning home also marks the home button as selected.
        assertTrue(main.findViewById(R.id.gloob_menu_bt_home).isSelected());

        // The start signed in by SSO and made a default profile, so live opens the player.
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_ao_vivo);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerLiveActivity.class.getName(), live.getComponent().getClassName());
        // The extra is read by its literal key string, so that string must match the one the live
        // screen writes.
        assertNotNull(live.getParcelableExtra("PlayerActivity.EPISODE_EXTRA_KEY"));

        // The default profile was not made by the user: the avatar leads to profile creation.
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_avatar);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra(CreateProfileActivity.START_ON_CREATION_KEY, false));
        // Sending the user to profile creation from the avatar also finishes MainActivity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void mosaicsOpenVideosAndGames() {
        MainActivity main = TestSupport.startApp();
        ViewGroup mosaics = main.findViewById(R.id.fragment_home_mosaic_container);
        assertEquals(3, mosaics.getChildCount());
        List<Episode> videos = SharedCache.getInstance().retrieveList("DispatcherActivity.CACHED_MOSAIC_KEY", Episode.class);
        List<Game> games = SharedCache.getInstance().retrieveList("DispatcherActivity.CACHED_GAMES_KEY", Game.class);

        // The second mosaic holds videos 6 to 11 and games 3 to 5.
        View second = mosaics.getChildAt(1);
        second.findViewById(R.id.ep_frame_2).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Six videos per mosaic: frame 2 of the second mosaic is index 6 + 2 - 1 = 7 in the cached
        // list.
        assertEquals(videos.get(7).getId(), ((Episode) player.getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY)).getId());
        // The related list holds only that mosaic's six videos, and the title carries the 6.
        assertEquals(6, player.getParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY).size());
        assertEquals("VÍDEOS EM DESTAQUE (6)", player.getStringExtra("PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY"));

        second.findViewById(R.id.game_frame_3).performClick();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameStageActivity.class.getName(), game.getComponent().getClassName());
        // Three games per mosaic: game frame 3 of the second mosaic is index 3 + 3 - 1 = 5.
        assertEquals(games.get(5).getName(), ((Game) game.getParcelableExtra("GameStageActivity.BUNDLE_GAME_KEY")).getName());
    }

    /**
     * Home still shows with fewer cached videos than three mosaics hold; a mosaic given a list of
     * the wrong size stays empty.
     */
    @Test
    public void shortCachedListsStillShowHome() {
        MainActivity main = TestSupport.startApp();
        List<Episode> videos = SharedCache.getInstance().retrieveList("DispatcherActivity.CACHED_MOSAIC_KEY", Episode.class);
        List<Game> games = SharedCache.getInstance().retrieveList("DispatcherActivity.CACHED_GAMES_KEY", Game.class);
        // Four games where a mosaic takes three, so the view leaves its first game frame with
        // empty text instead of failing.
        MosaicView wrong = new MosaicView(main, games.subList(0, 4), videos.subList(0, 6));
        assertEquals("", ((TextView) wrong.findViewById(R.id.game_frame_1_txt)).getText().toString());

        // Only ten videos, fewer than the eighteen three full mosaics take. Going to search and
        // back rebuilds home from this shortened cache.
        SharedCache.getInstance().storeList("DispatcherActivity.CACHED_MOSAIC_KEY", videos.subList(0, 10), Episode.class);
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_search);
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_home);
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
        ViewGroup mosaics = main.findViewById(R.id.fragment_home_mosaic_container);
        // Three mosaics are still built from the ten videos.
        assertEquals(3, mosaics.getChildCount());
        mosaics.getChildAt(0).findViewById(R.id.ep_frame_2).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        // Frame 2 of the first mosaic still maps to index 1.
        assertEquals(videos.get(1).getId(), ((Episode) player.getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY)).getId());
    }

    /**
     * A blocked video (and live) plays only when signed in with a profile; otherwise it leads to
     * profile creation.
     */
    @Test
    public void blockedVideoNeedsSignInAndProfile() {
        MainActivity main = TestSupport.startApp();
        View mosaic = ((ViewGroup) main.findViewById(R.id.fragment_home_mosaic_container)).getChildAt(0);
        List<Episode> videos = SharedCache.getInstance().retrieveList("DispatcherActivity.CACHED_MOSAIC_KEY", Episode.class);
        View blocked = null;
        View open = null;
        // Frames ep_frame_1 to ep_frame_6 of the first mosaic are looked up by resource name and
        // paired with cached videos 0 to 5; the last blocked and the last open frame are kept.
        for (int i = 0; i < 6; i++) {
            View frame = mosaic.findViewById(main.getResources().getIdentifier("ep_frame_" + (i + 1), "id", main.getPackageName()));
            // Both kinds must occur among the first six videos, or the checks below have nothing
            // to click.
            if (videos.get(i).isBlocked()) {
                blocked = frame;
            } else {
                open = frame;
            }
        }
        assertNotNull(blocked);
        assertNotNull(open);

        blocked.performClick();
        // Signed in with a profile at start, so even the blocked video opens the player.
        assertStarted(main, PlayerActivity.class);

        Session.signOut();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_ao_vivo);
        // Once signed out, live goes to profile creation instead of the player.
        assertStarted(main, CreateProfileActivity.class);
        open.performClick();
        assertStarted(main, PlayerActivity.class);
        // Neither the live redirect nor the open video finishes MainActivity; only the blocked
        // video's redirect below does.
        assertFalse(main.isFinishing());
        blocked.performClick();
        assertStarted(main, CreateProfileActivity.class);
        assertTrue(main.isFinishing());
    }

    /** Back from any other screen returns home; back on home leaves the app. */
    @Test
    public void backReturnsHomeThenLeaves() {
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_search);
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);

        main.onBackPressed();
        // Runs the work the back press posted before the fragment checks.
        idle(0);
        assertTrue(main.getCurrentFragment() instanceof HomeFragment);
        // The activity's own record and the fragment actually in the container must agree.
        assertTrue(main.getSupportFragmentManager().findFragmentById(main.getContainerId()) instanceof HomeFragment);
        assertTrue(main.findViewById(R.id.gloob_menu_bt_home).isSelected());
        assertFalse(main.findViewById(R.id.gloob_menu_bt_search).isSelected());
        assertFalse(main.isFinishing());

        // The menu knows home is current again: tapping search opens it anew.
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_search);
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_home);

        main.onBackPressed();
        // On home, back finishes the activity at once, with no looper run needed.
        assertTrue(main.isFinishing());
    }

    /**
     * The live alert shows on home once five minutes have passed since the start, then not again
     * that day, even after a new start.
     */
    @Test
    // TimerSingleton and GloobMenu read System.currentTimeMillis: instrumented, they follow the
    // looper's clock. Fresco decodes the alert's image only with native graphics.
    @Config(instrumentedPackages = "br.com.alsavel.gloobplay.support")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveAlertOncePerDayAfterFiveMinutes() {
        MainActivity main = TestSupport.startApp();
        final View alert = main.findViewById(R.id.gloob_menu_natv_alert_holder);
        // Four minutes of looper time, one short of the five-minute wait.
        idle(4 * 60 * 1000);
        assertEquals(View.GONE, alert.getVisibility());
        // Not yet due at four minutes.
        assertFalse(TimerSingleton.getInstance().shouldShowLiveDialog());

        // 4:00 + 1:10 puts the clock at 5:10 past the start, past the wait.
        idle(70 * 1000);
        TestSupport.waitFor("the live alert", () -> alert.getVisibility() == View.VISIBLE);
        // Once the alert has shown, it is no longer due.
        assertFalse(TimerSingleton.getInstance().shouldShowLiveDialog());

        idle(1000);
        main.findViewById(R.id.gloob_menu_natv_alert_close).performClick();
        // Closing hides the alert at once.
        assertEquals(View.GONE, alert.getVisibility());
        // Ten more minutes after closing, the alert has not come back.
        idle(10 * 60 * 1000);
        assertEquals(View.GONE, alert.getVisibility());

        // Started again the same day: no wait is set and the alert stays away.
        TimerSingleton.getInstance().setStartForDialog();
        assertFalse(TimerSingleton.getInstance().shouldShowLiveDialog());
    }

    /** On a tablet the program row shows; arrows and swipes page it, a tap opens the program. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-port")
    public void tabletProgramRowPages() {
        MainActivity main = TestSupport.startApp();
        RecyclerView row = main.findViewById(R.id.fragment_home_mat_itens_holder);
        List<Program> programs = SharedCache.getInstance().retrieveList("DispatcherActivity.CACHED_PROGRAMS_KEY", Program.class);
        assertEquals(programs.size(), row.getAdapter().getItemCount());
        LinearLayoutManager layout = (LinearLayoutManager) row.getLayoutManager();

        // Must be positive, or the swipe and arrow checks below would pass at zero offset.
        int page = pageWidth(row, layout);
        assertTrue(page > 0);
        // A short swipe to the left moves by one whole page, not by the finger's way.
        swipe(row, 300, 240);
        assertEquals(page, row.computeHorizontalScrollOffset());
        // Off the first page, the left arrow shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mat_left_navigation_button).getVisibility());

        main.findViewById(R.id.mat_left_navigation_button).performClick();
        idle(0);
        // Back at offset 0, the left arrow is hidden again.
        assertEquals(0, row.computeHorizontalScrollOffset());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mat_left_navigation_button).getVisibility());
        main.findViewById(R.id.mat_right_navigation_button).performClick();
        idle(0);
        assertEquals(page, row.computeHorizontalScrollOffset());
        main.findViewById(R.id.mat_left_navigation_button).performClick();
        // Back at the start, so child 0 of the row is the first program.
        idle(0);

        View first = row.getChildAt(0);
        // A tap is a down and an up at the same point, 10 px inside the first item, with no move
        // between them; the row is expected to open programs.get(0).
        touch(row, MotionEvent.ACTION_DOWN, first.getLeft() + 10, first.getTop() + 10);
        touch(row, MotionEvent.ACTION_UP, first.getLeft() + 10, first.getTop() + 10);
        Intent program = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramActivity.class.getName(), program.getComponent().getClassName());
        assertEquals(programs.get(0).getId(), ((Program) program.getParcelableExtra("ProgramActivity.PROGRAM_KEY")).getId());
    }

    /** One page: the fully visible items times the item width. */
    private static int pageWidth(RecyclerView row, LinearLayoutManager layout) {
        // For example, positions 2 to 5 fully visible and items 200 px wide give (5 - 2 + 1) × 200
        // = 800; every item is taken to be as wide as the first child.
        int count = layout.findLastCompletelyVisibleItemPosition() - layout.findFirstCompletelyVisibleItemPosition() + 1;
        return count * row.getChildAt(0).getWidth();
    }

    private static void swipe(RecyclerView row, float fromX, float toX) {
        // The swipe runs along the row's vertical middle.
        float y = row.getHeight() / 2f;
        touch(row, MotionEvent.ACTION_DOWN, fromX, y);
        // The halfway move makes the row see a drag in two steps before the release.
        touch(row, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(row, MotionEvent.ACTION_MOVE, toX, y);
        touch(row, MotionEvent.ACTION_UP, toX, y);
        // Runs what the release posted before the caller reads the scroll offset.
        idle(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with no meta keys held; recycle() returns the event
        // to Android's pool once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertStarted(MainActivity main, Class<?> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
