/*
 * Exercises the player SDK the way PlayerActivity uses it: a Player is attached to a
 * RelativeLayout of a plain Robolectric activity, loads its playlist from the test video service
 * and plays on Robolectric's MediaPlayer shadow. One listener appends each callback to an ordered
 * list as a short name, or the error's enum name, so tests compare whole event sequences. Most
 * steps that depend on loading or playback poll through TestSupport.waitFor, while timed behaviour
 * is driven by advancing the main looper clock with idle(). Several tests read or set Player
 * fields directly to set up state or to check the local MediaPlayer.
 */
package com.selvoro.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.RelativeLayout;

import br.com.alsavel.gloobplay.PlaybackShadows;
import br.com.alsavel.gloobplay.TestSupport;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.selvoro.player.listeners.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.VideoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player SDK as PlayerActivity uses it: a Player attached to a layout of an activity, playing
 * from the replacement video service on Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadows.class)
public class PlayerSdkTest {

    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final EventListener listener = new EventListener() {
        @Override public void onPlayReady() { events.add("ready"); }
        @Override public void onPlay() { events.add("play"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onCompletion() { events.add("completion"); }
        // Errors are recorded by enum name, such as "VIDEO_NOT_FOUND", so they sit in the same
        // sequence as playback events.
        @Override public void onError(Error error, Throwable throwable, ErrorData data) { events.add(error.name()); }
        @Override public void onStreamingPauseTooLong(int position) { events.add("timeout"); }
    };
    private RelativeLayout mContainer;

    /** The MediaPlayer the player's local backend plays on. */
    public static MediaPlayer mediaPlayer(Player player) {
        // Casts the player's backend to the local one; a cast backend would throw
        // ClassCastException.
        return ((LocalVideoPlayer) player.mediaPlayer).mediaPlayer;
    }

    private Player attach(Player player) {
        // The video service must be running before attachTo, which begins loading the playlist.
        TestSupport.server();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mContainer = new RelativeLayout(host);
        host.setContentView(mContainer);
        player.setAuthenticationToken("token");
        player.attachTo(mContainer, host);
        player.setEventListener(listener);
        // Surfaces are created last, once the listener is set.
        PlaybackShadows.createSurfaces(mContainer);
        return player;
    }

    private void waitFor(final String event) {
        TestSupport.waitFor(event, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks only that the event occurred at some point, not its position or count.
                return events.contains(event);
            }
        });
    }

    private static void idle(long ms) {
        // Advances the main looper's clock so delayed playback work runs as if that much time had
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsSignedUrlAndReportsEvents() {
        String url = PlaybackShadows.addMedia("sample.mp4", 600000);
        // The service's request count before attaching, so only this player's requests are
        // counted.
        final int hits = VideoService.hits().size();
        final Player player = attach(new Player(5003));
        waitFor("play");
        assertEquals(Arrays.asList("ready", "play"), events);
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer(player)).getDataSource());
        TestSupport.waitFor("the second hit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two new requests are expected, and the second is checked below.
                return VideoService.hits().size() == hits + 2;
            }
        });
        // The second request carries the video id 5003 and a 64-character signature in its path.
        assertTrue(VideoService.hits().get(hits + 1).matches("/video/hits/1/5003/\\w{64}\\?type=app&os=android"));

        // Five simulated seconds of playback so the stop position is past the start.
        idle(5000);
        int stoppedAt = player.getCurrentPosition();
        player.pause();
        player.stop();
        assertFalse(player.isPlaying());
        // Playing after stop reopens the source and must resume at or past the stopped position.
        player.play();   // opens the video again where it stopped
        TestSupport.waitFor("playing again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        });
        assertTrue(player.getCurrentPosition() >= stoppedAt);
        player.pause();
        // Thirty minutes paused yields a stop and then the pause-too-long callback, the last two
        // entries below.
        idle(30 * 60 * 1000);
        assertEquals(Arrays.asList("ready", "play", "pause", "stop", "play", "pause", "stop", "timeout"), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void loadErrorsMapToErrors() {
        Player player = attach(new Player(1234));
        // Id 1234 is unknown to the service, so loading reports VIDEO_NOT_FOUND.
        waitFor("VIDEO_NOT_FOUND");
        // A network failure and a null cause both map to PLAYBACK_FAILED.
        new PlaylistCallbacks(player).onError(new IOException("refused"));
        new PlaylistCallbacks(player).onError(null);   // a non-200 or unreadable answer
        assertEquals(Arrays.asList("VIDEO_NOT_FOUND", "PLAYBACK_FAILED", "PLAYBACK_FAILED"), events);
    }

    /** 5040 has two parts of 300 s: a stored 450 s opens the second part at 150 s. */
    @Test
    public void storedOffsetOpensChildThatHoldsIt() {
        // Registers 300000-ms media, the length of each of the two parts.
        PlaybackShadows.addMedia("sample.mp4", 300000);
        Player player = new Player(5040);
        // Set before attach, so loading starts from the stored position: 450000 minus the first
        // part's 300000 is 150000 into the second part.
        player.playbackState.position = 450000;
        attach(player);
        waitFor("play");
        // Allows 500 ms of drift from the expected 150000.
        assertEquals(150000, player.getCurrentPosition(), 500);
        // 151000 ms passes the 150000 ms left in the last part, so completion is reported.
        idle(151000);
        assertEquals(Arrays.asList("ready", "play", "completion"), events);
    }

    @Test
    public void castContentTypeFollowsIdOrUrl() throws IOException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Player player = new Player(0);
        // The context and playlist are set directly, so no attach or service is needed for cast
        // tests.
        player.context = host;
        // The lenient JSON gives the title, program and poster the cast media info is built from.
        player.playlist = Playlist.fromJson("{video: {title: 'T', program: 'P', poster: {url: 'http://h/p.png'}}}");
        CastPlayer cast = new CastPlayer(player);
        // Each case pairs a URL with the content type its ending selects: HLS, DASH, Smooth
        // Streaming and plain MP4.
        String[][] cases = {{"http://h/a.m3u8", "application/x-mpegurl"}, {"http://h/a.mpd", "application/dash+xml"},
                {"http://h/a.ism/manifest", "application/vnd.ms-sstr+xml"}, {"http://h/a.mp4", "video/mp4"}};
        for (String[] c : cases) {
            cast.setDataSource(c[0]);
            MediaInfo media = VideoCastManager.getInstance(host).getRemoteMediaPlayer().getMediaInfo();
            // With no video id set, the URL itself is the content id.
            assertEquals(c[0], media.getContentId());
            assertEquals(c[1], media.getContentType());
        }
        player.videoId = 77;
        player.setAuthenticationToken("");
        // With videoId set to 77 and an empty token, the content id becomes the video id and the
        // type "application/video-id".
        cast.setDataSource("http://h/a.m3u8");
        MediaInfo media = VideoCastManager.getInstance(host).getRemoteMediaPlayer().getMediaInfo();
        assertEquals("77", media.getContentId());
        assertEquals("application/video-id", media.getContentType());
    }

    /**
     * A seek asked for before the media is prepared is kept: playback starts muted, seeks there on
     * the first rendered frame and is reported a second later; a seek while playing applies.
     */
    @Test
    public void seekBeforePreparedAppliesOnFirstFrame() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        // Attaches by hand, without an authentication token, so seekTo can come between playlist
        // load and surface creation.
        TestSupport.server();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mContainer = new RelativeLayout(host);
        final Player player = new Player(5004);
        player.attachTo(mContainer, host);
        player.setEventListener(listener);
        TestSupport.waitFor("the playlist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.playlist != null;
            }
        });
        // Asked for after the playlist loaded but before surfaces exist, so the media is not yet
        // prepared.
        player.seekTo(20000);
        PlaybackShadows.createSurfaces(mContainer);
        TestSupport.waitFor("playback", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        });
        // Simulates the first rendered frame, which is when the stored seek is applied.
        shadowOf(mediaPlayer(player)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idle(1000);
        // Within the simulated second no extra events appear; only ready and play are recorded.
        assertEquals(Arrays.asList("ready", "play"), events);
        assertTrue(player.getCurrentPosition() >= 20000);
        // A seek while playing shows the buffering indicator right away and hides it by 100 ms
        // later.
        player.seekTo(30000);
        assertFalse(player.bufferingIndicator.hidden);
        idle(100);
        assertTrue(player.bufferingIndicator.hidden);
        assertTrue(player.getCurrentPosition() >= 30000);
    }

    /** reset() with a source open releases its MediaPlayer. */
    @Test
    public void resetReleasesOpenMediaPlayer() {
        PlaybackShadows.addMedia("sample.mp4", 600000);
        Player player = attach(new Player(5003));
        waitFor("play");
        MediaPlayer open = mediaPlayer(player);
        // Resets the local backend with a source open; the MediaPlayer captured before must end up
        // released, in state END.
        player.mediaPlayer.reset();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(open).getState());
    }
}
