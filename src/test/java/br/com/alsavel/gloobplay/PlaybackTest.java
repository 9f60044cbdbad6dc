/*
 * Plays episodes in PlayerActivity, opened from the first home mosaic, against sample media
 * registered with PlaybackShadows. It checks analytics events, the next-episode panel and
 * countdown, sign-in rules for related videos, failed loads and casting. mHitsBefore marks the
 * analytics hit count before each test, so count() sees only that test's events; the static
 * helpers are also used by LivePlaybackTest. openFromMosaic waits only for the content player to
 * exist, and tests call PlaybackShadows.play to bring up the surface and start playback. Video
 * time is advanced with idle(), which moves the main looper's clock.
 */
package br.com.alsavel.gloobplay;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.PlayerActivity;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Session;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.selvoro.player.Player;
import com.selvoro.player.PlayerSdkTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video playback (PlayerActivity) from a home mosaic. The first mosaic holds, in order, videos
 * 5010 (blocked), 5001, 5016 (blocked), 5009, 5021 (blocked) and 5015; the video service gives
 * each 600 s. The app signs in by SSO at start, with a profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.class)
public class PlaybackTest {

    /**
     * Index of the first analytics hit that belongs to the running test.
     */
    private int mHitsBefore;

    @Before
    public void markHits() {
        mHitsBefore = hits().size();
    }

    static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getHits();
    }

    private int count(String category) {
        return count(mHitsBefore, category);
    }

    /** The analytics events of the category sent since the hit with that index. */
    static int count(int from, String category) {
        int n = 0;
        // Counts only hits from that index to the end; an index past the list's size would make
        // subList throw.
        for (Map<String, String> hit : hits().subList(from, hits().size())) {
            if (category.equals(hit.get("&ec"))) {
                n++;
            }
        }
        return n;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the thumb of the first home mosaic and opens the player screen it starts. */
    static ActivityController<PlayerActivity> openFromMosaic(int frameId) {
        // The click only queues the start; the controller below creates and sets up the player
        // screen from that intent.
        TestSupport.startApp().findViewById(frameId).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        final PlayerActivity activity = controller.get();
        // Waits for the player bound to this activity, not one left from an earlier screen.
        TestSupport.waitFor("the content player", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Player.getInstance() != null && Player.getInstance().getContext() == activity;
            }
        });
        return controller;
    }

    private static Episode episodeOf(Intent intent) {
        return intent.getParcelableExtra(PlayerActivity.EPISODE_EXTRA_KEY);
    }

    @Test
    public void playsEpisodeToNextEpisodeScreen() {
        String url = PlaybackShadows.addMedia("sample.mp4", 600000);
        PlayerActivity activity = openFromMosaic(R.id.ep_frame_1).get();
        Player player = PlaybackShadows.play(activity);
        // The player must use exactly the signed URL registered above.
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerSdkTest.mediaPlayer(player)).getDataSource());
        // Each start event is sent once.
        assertEquals(1, count("Video - Play"));
        assertEquals(1, count("RT - Conteudo"));
        assertEquals(1, count("RT - Operadora"));
        assertEquals(1, count("Video - Primeiro Play"));
        RelativeLayout playerView = (RelativeLayout) ((ViewGroup) activity.findViewById(R.id.activity_player_player_holder)).getChildAt(0);
        assertEquals(Gravity.CENTER, playerView.getGravity());
        // Each child must be centred vertically; the mask drops the horizontal gravity bits.
        for (int i = 0; i < playerView.getChildCount(); i++) {
            assertEquals(Gravity.CENTER_VERTICAL, ((RelativeLayout) playerView.getChildAt(i)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        }

        // the info button scrolls to the details
        activity.findViewById(R.id.activity_player_bt_info).findViewById(R.id.bt_square_touch_area).performClick();
        idle(500);
        // The scroll to the details pauses the video, and scrolling back to the top resumes it
        // without sending a second play event.
        assertFalse(player.isPlaying());
        ((ScrollView) activity.findViewById(R.id.activity_player_scroll_view)).scrollTo(0, 0);
        assertTrue(player.isPlaying());
        assertEquals(1, count("Video - Play"));

        // 560 s into the 600 s video leaves 40 s, when the next panel is already shown.
        idle(560000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_player_next).getVisibility());
        idle(40000);   // the end
        assertEquals(1, count("Video - Finalizado"));
        // Video 5010 ends, and the next screen names 5001, the following video in the mosaic.
        assertEquals("O tesouro do quintal", ((TextView) activity.findViewById(R.id.fragment_next_episode_name)).getText().toString());
        idle(5000);    // the countdown
        // The 5 s countdown finishes this screen and starts 5001 with the same six-video list.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(5001, episodeOf(next).getVideoId());
        assertEquals(6, next.getParcelableArrayListExtra(PlayerActivity.EPISODES_LIST_EXTRA_KEY).size());
    }

    /** After the last video of the list comes the first; the panel shows in the last 45 s only. */
    @Test
    public void nextPanelWrapsAndFollowsTimeLeft() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        PlayerActivity activity = openFromMosaic(R.id.ep_frame_6).get();
        // Frame 6 holds 5015, the last of the list, so the label names the first video, 5010.
        assertEquals("A Lua de queijo", ((TextView) activity.findViewById(R.id.activity_player_next_ep_label)).getText().toString());
        View panel = activity.findViewById(R.id.activity_player_next);
        Player player = PlaybackShadows.play(activity);
        idle(554000);
        // At 554 s, 46 s are left, so the panel is still hidden.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        idle(2000);
        // At 556 s, 44 s are left, inside the last 45 s.
        assertEquals(View.VISIBLE, panel.getVisibility());
        player.seekTo(100000);
        idle(1000);
        // Seeking back to 100 s leaves 500 s, so the panel hides again.
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /** Completion is tracked once, from 90 % on, and then the screen sends no stop event. */
    @Test
    public void completionTrackedOncePastNinetyPercent() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        ActivityController<PlayerActivity> controller = openFromMosaic(R.id.ep_frame_2);
        PlaybackShadows.play(controller.get());
        idle(535000);
        // 540 s is 90 % of 600 s; at 535 s, about 89 %, nothing is tracked yet.
        assertEquals(0, count("Video - Finalizado"));
        idle(10000);
        // At 545 s, past 540 s, completion is tracked.
        assertEquals(1, count("Video - Finalizado"));
        idle(20000);
        // At 565 s it is still counted only once.
        assertEquals(1, count("Video - Finalizado"));
        controller.pause().stop().destroy();
        assertEquals(0, count("Vídeo - Stop"));
    }

    /** Signed out, a blocked episode leads to profile creation; an open one to its player. */
    @Test
    public void blockedEpisodesNeedProfile() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        ActivityController<PlayerActivity> controller = openFromMosaic(R.id.ep_frame_2);
        PlayerActivity activity = controller.get();
        Session.signOut();
        ViewGroup related = activity.findViewById(R.id.activity_player_videos_holder);
        // Related child 0 is the blocked 5010, so the signed-out click goes to profile creation.
        related.getChildAt(0).performClick();   // 5010
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), intent.getComponent().getClassName());
        // After 5001 the next panel offers 5016, also blocked.
        activity.findViewById(R.id.activity_player_next).performClick();   // 5016
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Neither redirect finishes the player screen.
        assertFalse(activity.isFinishing());

        related.getChildAt(3).performClick();   // 5009
        assertTrue(activity.isFinishing());
        assertEquals(5009, episodeOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getVideoId());
        controller.pause().stop().destroy();
        // Stopped before completion, one stop event is sent.
        assertEquals(1, count("Vídeo - Stop"));
    }

    /** An episode the server cannot give closes the player; one without a program plays. */
    @Test
    public void failedLoadClosesAndEpisodeWithoutProgramPlays() {
        TestSupport.server();
        // Video id 999 is one the stub server cannot give, so the screen finishes instead of
        // playing.
        final PlayerActivity failed = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EPISODE_SHOULD_LOAD_KEY, true).putExtra(PlayerActivity.EPISODE_ID_EXTRA_KEY, 999)).setup().get();
        TestSupport.waitFor("the failed load", failed::isFinishing);
        // No dialog is left showing after the failed load.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PlaybackShadows.addMedia("sample.mp4", 600000);
        // A hand-built episode with no program set still plays.
        Episode episode = new Episode();
        episode.setVideoId(5001);
        episode.setTitle("O tesouro do quintal");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EPISODE_EXTRA_KEY, episode)).setup().get();
        assertTrue(PlaybackShadows.play(activity).isPlaying());
    }

    /** A remote route moves playback to the cast device, by video id with the session token. */
    @Test
    public void castRouteMovesPlaybackToReceiver() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        PlayerActivity activity = openFromMosaic(R.id.ep_frame_1).get();
        Player player = PlaybackShadows.play(activity);
        // Playback runs 7 s before the remote route appears.
        idle(7000);
        MediaRouter.ProviderInfo provider = new MediaRouter.ProviderInfo();
        provider.getRoutes().add(new MediaRouter.RouteInfo("Sala", MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE));
        // Adding a provider with a remote route is expected to move playback to the cast device.
        MediaRouter.getInstance(activity).addProvider(provider);

        MediaInfo media = VideoCastManager.getInstance(activity).getRemoteMediaPlayer().getMediaInfo();
        // The receiver gets the video id as content id and the session's access token inside the
        // content type.
        assertEquals("5010", media.getContentId());
        assertEquals("application/video-id; token=\"" + Session.getCurrentSession().getAccessToken() + "\"", media.getContentType());
        assertEquals("Episódio 5010", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Gloob", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertTrue(media.getMetadata().getImages().get(0).getUrl().toString().endsWith("/video/posters/poster.png"));
        // The local player's position stays at about 7000 ms, within 100 ms, and it still reports
        // that it is playing.
        assertEquals(7000, player.getCurrentPosition(), 100);
        assertTrue(player.isPlaying());
    }
}
