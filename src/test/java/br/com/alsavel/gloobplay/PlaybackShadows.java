package br.com.alsavel.gloobplay;

import android.app.Activity;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import com.selvoro.player.Player;

import org.apache.commons.codec.digest.DigestUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Playback under Robolectric: a SurfaceView whose holder has a frame (LocalVideoPlayer reads it),
 * the surface made ready as the device would, and the signed media URL known to the media player
 * shadow. Use with {@code @Config(shadows = PlaybackShadows.class)}.
 */
@Implements(SurfaceView.class)
public class PlaybackShadows extends ShadowSurfaceView {

    /**
     * Put in place of the parent's holder: an own getHolder would also be called for VideoView,
     * whose shadow is another class.
     */
    public PlaybackShadows() {
        try {
            Field holder = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
            holder.setAccessible(true);
            holder.set(this, new FakeSurfaceHolder() {
                @Override
                public Rect getSurfaceFrame() {
                    return new Rect(0, 0, 640, 360);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The video service's URL of the file, signed as the replacement server checks it. */
    public static String signedUrl(String file) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.player_video_service_url) + "/media/" + file;
        return url + "?sig=" + DigestUtils.md5Hex(url.replaceFirst("^https?://[^/]+", ""));
    }

    /** Lets the media player shadow play the signed URL of the file for that long. */
    public static String addMedia(String file, int durationMs) {
        String url = signedUrl(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return url;
    }

    /**
     * Waits for the screen's content player (built after the pre-roll step), brings its surface
     * up and waits until the video plays.
     */
    public static Player play(final Activity activity) {
        TestSupport.waitFor("the content player", () -> Player.getInstance() != null && Player.getInstance().getContext() == activity);
        createSurfaces(activity.getWindow().getDecorView());
        TestSupport.waitFor("playback", () -> Player.getInstance().isPlaying());
        return Player.getInstance();
    }

    /** Tells every SurfaceView under the view that its surface was created. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            ShadowSurfaceView shadow = Shadow.extract(view);
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
