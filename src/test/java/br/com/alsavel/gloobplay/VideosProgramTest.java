/*
 * Drives the videos screen and the program screen under Robolectric against the test server that
 * TestSupport starts, checking lists, the recent grid, click targets and the intents they start.
 * Program tests open ProgramActivity, wait until its seasons grid becomes visible, then compare
 * the expandable adapter's flattened rows with strings like "S3 207 S2", where "S" plus a number
 * is a season row and a bare number is an episode id. Row views exist only after the grid is laid
 * out, so layout() is called before any row is clicked. One test swaps the API behind a reflective
 * proxy to fail a single page and must put the real API back in finally, since later tests share
 * it.
 */
package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.adapters.ExpandableVideosAdapter;
import br.com.alsavel.gloobplay.fragments.VideosFragment;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.Season;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.network.api.GloobApi;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.network.requests.GsonProvider;
import br.com.alsavel.gloobplay.network.requests.RequestType;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.ui.widget.FixedLinesGridView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The videos screen (from the menu and from START_AT_CHARACTERS) and the program screen
 * (ProgramActivity, from the videos list): seasons, span sizes, empty state and try-again.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosProgramTest {

    @Test
    public void videosScreenFromMenuOpensPlayer() {
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_videos);
        assertTrue(main.getCurrentFragment() instanceof VideosFragment);

        // Programs sorted by title, one row each.
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_videos_characters_list_holder)).getChildAt(0);
        // The holder's first child is the list itself; each row's label is read in display order.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.generic_list_item_label)).getText().toString());
        }
        assertEquals(Arrays.asList("Aventuras no Espaço", "Contos da Floresta", "Laboratório Maluco",
                "Oficina de Desenho", "Telecine Kids", "Turma do Quintal"), labels);

        // The recent grid holds columns x rows of the cached mosaic.
        GridLayout grid = main.findViewById(R.id.fragment_videos_gridlayout_most_recent);
        List<Episode> mosaic = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class);
        // The grid shows the first six mosaic episodes; the test relies on grid child i being
        // mosaic episode i.
        assertEquals(6, grid.getChildCount());
        // Stays -1 if none of the six is open; getChildAt(-1) then returns null, so the cached
        // mosaic must hold at least one open and one blocked episode among the six.
        int open = -1;
        int blocked = -1;
        for (int i = 0; i < 6; i++) {
            if (mosaic.get(i).isBlocked()) {
                // The ternary keeps the first index found and ignores later matches.
                blocked = blocked < 0 ? i : blocked;
            } else {
                open = open < 0 ? i : open;
            }
        }

        // Signed in (SSO at start) with a profile: a blocked episode plays.
        grid.getChildAt(blocked).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The started player receives the clicked episode itself plus all six grid episodes as its
        // play list.
        assertEquals(mosaic.get(blocked).getId(), ((Episode) player.getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY)).getId());
        assertEquals(6, player.getParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY).size());

        // Signed out: a blocked episode asks for a profile, an open one still plays.
        Session.signOut();
        grid.getChildAt(blocked).performClick();
        // Signing out turns the same blocked click into a profile prompt instead of playback.
        assertEquals(CreateProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(open).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());


        // The START_AT_CHARACTERS broadcast shows the videos screen too.
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_home);
        new BroadcastManager().sendLocalBroadcast(BroadcastManager.Action.START_AT_CHARACTERS);
        // Idling the main looper lets the work queued by the broadcast run before the current
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof VideosFragment);
    }

    @Test
    public void programFromVideosListGroupsSeasonsAndOpensEpisodes() throws Exception {
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_videos);
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_videos_characters_list_holder)).getChildAt(0);
        // Child 5 is the sixth row of the sorted list, "Turma do Quintal".
        list.getChildAt(5).performClick();
        ProgramActivity activity = TestSupport.startedActivity(ProgramActivity.class);
        waitForGrid(activity);
        assertEquals("Turma do Quintal", ((TextView) activity.findViewById(R.id.activity_program_title)).getText().toString());
        assertEquals("Cinco amigos transformam o quintal de casa em aventura.",
                ((TextView) activity.findViewById(R.id.activity_program_description)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.program_seasons_grid);
        ExpandableVideosAdapter adapter = (ExpandableVideosAdapter) grid.getAdapter();

        // Both pages (8 episodes) in seasons 3, 2, 1 and the season-less one last; the first open.
        assertEquals("S3 207 S2 S1 S-1", rows(adapter));
        // Each position's span size must match its row kind, season or episode.
        assertSpans(grid, "S3 207 S2 S1 S-1");

        // Expanding season 2 collapses season 3; episodes highest number first.
        layout(grid);
        // Position 2 is the season 2 row in "S3 207 S2 S1 S-1"; its show button expands it.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.show_button).performClick();
        assertEquals("S3 S2 206 205 204 S1 S-1", rows(adapter));
        assertSpans(grid, "S3 S2 206 205 204 S1 S-1");

        // An episode opens the player with its season.
        layout(grid);
        // In "S3 S2 206 205 204 S1 S-1", position 4 is episode 204.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(204, ((Episode) player.getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY)).getId());
        // The list handed to the player is season 2's three episodes, not the whole program.
        assertEquals(3, player.getParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY).size());
    }

    @Test
    public void failedPageShowsEmptyStateAndTryAgainResumesThere() throws Exception {
        TestSupport.startApp();
        // Kept so the proxy can forward calls and the finally block can restore it.
        final GloobApi.Gloob real = GloobApi.getForType(RequestType.VOD);
        final List<Integer> pages = new ArrayList<>();
        // Page 2 of the program's episodes fails once; everything else goes to the server.
        TestSupport.swapApi("gloobVod", TestSupport.apiThrough(new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("programEpisodes")) {
                    // args[2] is the requested page number; every call is recorded so the retry
                    // can be checked.
                    pages.add((Integer) args[2]);
                    // Matches only while the pages seen are exactly 1 then 2, so the first page-2
                    // request fails and the retry at [1, 2, 2] no longer matches.
                    if (pages.equals(Arrays.asList(1, 2))) {
                        // args[3] is the Retrofit callback; it receives the offline failure
                        // instead of a server answer.
                        return TestSupport.failOffline((Callback<?>) args[3], "page 2");
                    }
                }
                // All other calls, and the retried page 2, go to the real API unchanged.
                return method.invoke(real, args);
            }
        }));
        try {
            final ProgramActivity activity = startProgram(Program.getCachedProgramById(1601));
            TestSupport.waitFor("the empty state", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.findViewById(R.id.activity_program_empty_state_holder).getVisibility() == View.VISIBLE;
                }
            });
            activity.findViewById(R.id.activity_program_try_again).performClick();
            waitForGrid(activity);
            // Try again requests page 2 only, not page 1 again, which shows loading resumes at the
            // failed page.
            assertEquals(Arrays.asList(1, 2, 2), pages);
            assertEquals(View.GONE, activity.findViewById(R.id.activity_program_empty_state_holder).getVisibility());
            // After the retry the rows equal those of the program opened from the videos list, so
            // no page was lost or loaded twice.
            assertEquals("S3 207 S2 S1 S-1", rows((ExpandableVideosAdapter) ((RecyclerView) activity.findViewById(R.id.program_seasons_grid)).getAdapter()));
        } finally {
            // Restoring in finally keeps the proxy from leaking into later tests even when an
            // assertion fails.
            TestSupport.swapApi("gloobVod", real);
        }
    }

    @Test
    public void nonLinearProgramKeepsOneSeasonAndUnknownProgramIsEmpty() throws Exception {
        TestSupport.startApp();
        // Laboratório Maluco is not linear: every episode in the season-less group, newest number first.
        ProgramActivity activity = startProgram(Program.getCachedProgramById(1603));
        waitForGrid(activity);
        RecyclerView grid = activity.findViewById(R.id.program_seasons_grid);
        // A non-linear program puts all its episodes under the season-less group, highest id
        // first.
        assertEquals("S-1 219 218 217 216 215", rows((ExpandableVideosAdapter) grid.getAdapter()));
        assertSpans(grid, "S-1 219 218 217 216 215");

        // A program parsed from bare JSON with an id the server has no episodes for.
        Program none = GsonProvider.getGson().fromJson("{\"id\": 9999, \"title\": \"Sem episódios\"}", Program.class);
        final ProgramActivity empty = startProgram(none);
        TestSupport.waitFor("the empty state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.findViewById(R.id.activity_program_empty_state_holder).getVisibility() == View.VISIBLE;
            }
        });
        // The grid is left INVISIBLE, not GONE, when the empty state shows.
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.program_seasons_grid).getVisibility());
    }

    /** A season row bound while one season showed gets its button back once there are several. */
    @Test
    public void reboundSeasonRowShowsItsButtonAfterMoreSeasons() {
        List<Season> seasons = new ArrayList<>();
        for (int number = 1; number <= 3; number++) {
            Season season = new Season();
            season.setNumber(number);
            season.setEpisodes(new ArrayList<Episode>());
            seasons.add(season);
        }
        // The adapter starts with only the first season, so the row is bound while just one season
        // exists.
        ExpandableVideosAdapter adapter = new ExpandableVideosAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(seasons.subList(0, 1)), true);
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        grid.setLayoutManager(new GridLayoutManager(RuntimeEnvironment.getApplication(), 2));
        // The holder is made and bound by hand, without attaching the grid, to reuse it below as
        // RecyclerView would.
        RecyclerView.ViewHolder row = adapter.createViewHolder(grid, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        View button = row.itemView.findViewById(R.id.show_button);
        // With a single season the show button is hidden.
        assertEquals(View.GONE, button.getVisibility());

        // After the update RecyclerView hands the same row to another season.
        adapter.updateSeasons(seasons);
        // Binding the same holder to position 1 after the update must recompute the button from
        // the new season count, not keep GONE.
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** A FixedLinesGridView made in code keeps the column count set on it when measured. */
    @Test
    public void fixedLinesGridMadeInCodeKeepsItsColumns() {
        FixedLinesGridView grid = new FixedLinesGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(3);
        // Width is fixed at 900 and height capped at 900; the column count set in code must
        // survive measuring.
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        assertEquals(3, grid.getNumColumns());
    }

    // --- helpers ---

    private static ProgramActivity startProgram(Program program) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramActivity.class);
        // The program travels to the activity as an intent extra, as it does when started from the
        // list.
        intent.putExtra(ProgramActivity.PROGRAM_KEY, program);
        // setup() runs the activity up to resumed, so loading has begun when this returns.
        return Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
    }

    private static void waitForGrid(final ProgramActivity activity) {
        TestSupport.waitFor("the seasons grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid turns visible only after episodes are loaded and shown, so this is the
                // signal that loading finished.
                return activity.findViewById(R.id.program_seasons_grid).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The adapter's rows: "S<number>" for a season, the episode id for an episode. */
    private static String rows(ExpandableVideosAdapter adapter) throws Exception {
        // The flattened row list is private to the library's adapter base class, so it is read by
        // reflection.
        Field field = ExpandableRecyclerAdapter.class.getDeclaredField("mItemList");
        field.setAccessible(true);
        List<?> items = (List<?>) field.get(adapter);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // Seasons are wrapped in ParentWrapper; every other item is cast to Episode, so any
            // other child type would throw.
            rows.append(i == 0 ? "" : " ").append(item instanceof ParentWrapper
                    ? "S" + ((Season) ((ParentWrapper) item).getParentListItem()).getNumber()
                    : String.valueOf(((Episode) item).getId()));
        }
        return rows.toString();
    }

    /** Lays the grid out tall enough for every row to get its view. */
    private static void layout(RecyclerView grid) {
        // Runs pending main-looper work first so adapter changes from a click are applied before
        // the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        grid.requestLayout();
        // A 5000-pixel exact height gives every row a view, so findViewHolderForAdapterPosition
        // finds rows far down the list.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 5000);
    }

    /** Seasons take the whole row, episodes one cell. */
    private static void assertSpans(RecyclerView grid, String rows) {
        GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
        // Positions follow the same order as the rows string built by rows().
        String[] items = rows.split(" ");
        for (int i = 0; i < items.length; i++) {
            assertEquals(rows + " @" + i, items[i].startsWith("S") ? manager.getSpanCount() : 1,
                    manager.getSpanSizeLookup().getSpanSize(i));
        }
        // With a span count of 1, seasons and episodes would both span 1 and the checks above
        // would pass for any lookup.
        assertFalse(manager.getSpanCount() == 1);
    }
}
