/*
 * Plays live video in PlayerLiveActivity and checks its controls, seek label, end of playback and
 * analytics timer. openLive registers sample media of a given length and opens live from the menu
 * of a fresh app start. It then builds the started intent into an activity controller and waits
 * for playback, so tests can pause and resume through the controller. Time passes only through
 * PlaybackTest.idle, and hit counts use PlaybackTest's helpers from an index taken before the
 * start.
 */
package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.PlayerLiveActivity;
import br.com.alsavel.gloobplay.support.DateHelper;
import br.com.alsavel.gloobplay.support.ui.widget.SlidingPanel;

import com.selvoro.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import static br.com.alsavel.gloobplay.PlaybackTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live playback (PlayerLiveActivity) opened from the menu's live entry; the app signs in by SSO
 * at start, with a profile. The live video (9001) plays the sample media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.class)
public class LivePlaybackTest {

    /** Opens live from the menu and waits until it plays media of that length. */
    static ActivityController<PlayerLiveActivity> openLive(int durationMs) {
        // Registered first, so the media player shadow knows the signed URL before the screen sets
        // it as its data source.
        PlaybackShadows.addMedia("sample.mp4", durationMs);
        TestSupport.openFromMenu(TestSupport.startApp(), R.id.gloob_menu_bt_ao_vivo);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerLiveActivity.class.getName(), intent.getComponent().getClassName());
        // The menu only records the start; building the intent here creates and sets up the live
        // screen.
        ActivityController<PlayerLiveActivity> controller = Robolectric.buildActivity(PlayerLiveActivity.class, intent).setup();
        PlaybackShadows.play(controller.get());
        return controller;
    }

    @Test
    public void opensLiveFromMenuAndPlays() {
        PlayerLiveActivity activity = openLive(60000).get();
        assertTrue(((SlidingPanel) activity.findViewById(R.id.spVideoControls)).isOpen);
        idle(10000);
        SeekBar seekBar = activity.findViewById(R.id.sbPlayer);
        // After 10 s the seek bar is expected at 10000 ms, give or take one second.
        assertEquals(10000, seekBar.getProgress(), 1000);
        assertEquals(DateHelper.milisecondsToString(seekBar.getProgress()),
                ((TextView) activity.findViewById(R.id.tvCurrentProgressPlayer)).getText().toString());
        // 10 s + 51 s = 61 s, past the 60 s media, so the screen has finished.
        idle(51000);
        assertTrue(activity.isFinishing());
    }

    /** The play button pauses and plays; paused, the controls stay open. */
    @Test
    public void playButtonTogglesPlayback() {
        PlayerLiveActivity activity = openLive(600000).get();
        SlidingPanel panel = activity.findViewById(R.id.spVideoControls);
        ImageButton button = activity.findViewById(R.id.ibPlayPlayer);
        button.performClick();
        assertFalse(Player.getInstance().isPlaying());
        // Paused, the button shows the live play icon.
        assertEquals(R.drawable.bt_play_live, shadowOf(button.getDrawable()).getCreatedFromResId());
        idle(6000);
        // While paused, the controls are still open 6 s later.
        assertTrue(panel.isOpen);
        button.performClick();
        assertTrue(Player.getInstance().isPlaying());
        assertEquals(R.drawable.bt_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        idle(5000);
        // Playing again, the controls close within 5 s.
        assertFalse(panel.isOpen);
    }

    /** A drag shows its time, from one second on, and the release seeks there. */
    @Test
    public void seekShowsSoughtTimeFromOneSecond() {
        PlayerLiveActivity activity = openLive(600000).get();
        SeekBar seekBar = activity.findViewById(R.id.sbPlayer);
        TextView time = activity.findViewById(R.id.tvCurrentProgressPlayer);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onProgressChanged(seekBar, 400, true);
        // 400 ms is shown as 0:00:01.
        assertEquals("0:00:01", time.getText().toString());
        listener.onProgressChanged(seekBar, 65000, true);
        // 65000 ms shows as 0:01:05.
        assertEquals("0:01:05", time.getText().toString());
        listener.onStopTrackingTouch(seekBar);
        idle(100);
        // Releasing the thumb seeks to the last dragged value, within one second.
        assertEquals(65000, Player.getInstance().getCurrentPosition(), 1000);
    }

    /** Pausing the screen stops its tracking timer; each resume starts one. */
    @Test
    public void timersStopWhilePaused() {
        // Hits before the app start are skipped by counting from this index.
        int from = PlaybackTest.hits().size();
        ActivityController<PlayerLiveActivity> controller = openLive(3600000);
        idle(60500);
        // One tracking event in the first 60.5 s.
        assertEquals(1, PlaybackTest.count(from, "Video - Tempo"));
        controller.pause();
        assertFalse(Player.getInstance().isPlaying());
        idle(180000);
        // Three minutes paused add no event.
        assertEquals(1, PlaybackTest.count(from, "Video - Tempo"));
        // A timer left by the middle pause and resume would raise the count below beyond 2.
        controller.resume().pause().resume();
        assertTrue(Player.getInstance().isPlaying());
        idle(60500);
        assertEquals(2, PlaybackTest.count(from, "Video - Tempo"));
    }
}
