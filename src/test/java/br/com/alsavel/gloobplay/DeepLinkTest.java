package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.net.Uri;

import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.activities.PlayerLiveActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** gloobplayapp:// links given to the launcher, through the warm-up to the screen they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static Intent link(String uri) {
        // ACTION_VIEW with the parsed URI, the form in which a link reaches the launcher.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The next activity the app asked for, checked to be of that class. */
    private static Intent next(Class<?> type) {
        // Reads from the application's shadow rather than one activity's, so a start made by any
        // screen is seen; Robolectric removes the intent from its queue as it returns it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the launcher with the link up to the ad screen, closes it and returns MainActivity's intent. */
    private static Intent mainIntent(String uri) {
        TestSupport.server();
        final DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, link(uri)).setup().get();
        // The close button exists only once the ad screen is shown, so its presence is polled
        // instead of looked up straight after setup().
        TestSupport.waitFor("the ad screen", () -> dispatcher.findViewById(R.id.fragment_banner_ads_close) != null);
        dispatcher.findViewById(R.id.fragment_banner_ads_close).performClick();
        return next(MainActivity.class);
    }

    @Test
    public void videoLinkOpensPlayerWithMosaicAsRelated() {
        TestSupport.startApp(link("gloobplayapp://v/05001"));
        Intent player = next(PlayerActivity.class);
        Episode episode = player.getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY);
        // The zero-padded path "05001" resolves to video 5001, whose episode is expected to carry
        // the separate id 201.
        assertEquals(5001, episode.getVideoId());
        assertEquals(201, episode.getId());
        // The related list is the whole 18-video mosaic cache, and the title carries that count in
        // parentheses.
        assertEquals(18, player.getParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY).size());
        assertEquals("VÍDEOS EM DESTAQUE (18)", player.getStringExtra(PlayerActivity.EPISODE_RELATED_VIDEOS_TITLE_KEY));
    }

    @Test
    public void liveAndProgramLinksOpenTheirScreens() {
        TestSupport.startApp(link("gloobplayapp://live/agora1"));
        Episode live = next(PlayerLiveActivity.class).getParcelableExtra(PlayerLiveActivity.EPISODE_EXTRA_KEY);
        assertEquals(9001, live.getVideoId());

        TestSupport.startApp(link("gloobplayapp://laboratorio-maluco/videos"));
        Program program = next(ProgramActivity.class).getParcelableExtra(ProgramActivity.PROGRAM_KEY);
        assertEquals(1603, program.getId());
    }

    /** Unknown, blocked and non-numeric ids fall back to home; a path under six characters is no link. */
    @Test
    public void badVideoLinksAndShortPathsOpenHome() {
        // Cases in order: an unknown id, the blocked video 05003, a non-numeric id that also sets
        // no id extra, and "/5001", which has five characters against the six of "/05001", so
        // MainActivity gets no start-at extra at all rather than "HOME".
        assertEquals("HOME", mainIntent("gloobplayapp://v/999999").getStringExtra(MainActivity.START_AT_INTENT));
        assertEquals("HOME", mainIntent("gloobplayapp://v/05003").getStringExtra(MainActivity.START_AT_INTENT));
        Intent nonNumeric = mainIntent("gloobplayapp://v/abcdef");
        assertEquals("HOME", nonNumeric.getStringExtra(MainActivity.START_AT_INTENT));
        assertNull(nonNumeric.getStringExtra(MainActivity.START_AT_INTENT_ID));
        assertNull(mainIntent("gloobplayapp://v/5001").getStringExtra(MainActivity.START_AT_INTENT));
    }
}
