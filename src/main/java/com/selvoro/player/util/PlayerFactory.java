/*
 * Static factory methods that each return a new instance of a player part or helper, so callers
 * never construct these types directly. INSTANCE holds a factory object, yet every method is
 * static.
 */
package com.selvoro.player.util;

import android.os.Handler;

import com.selvoro.player.BasePlayer;
import com.selvoro.player.CastPlayer;
import com.selvoro.player.HitTracker;
import com.selvoro.player.LocalVideoPlayer;
import com.selvoro.player.PlaybackController;
import com.selvoro.player.Placeholder;
import com.selvoro.player.Player;
import com.selvoro.player.signing.UrlSigner;

public final class PlayerFactory {
    public static PlayerFactory INSTANCE = new PlayerFactory();

    public static BasePlayer createPlaybackController(Player player) {
        return new PlaybackController(player);
    }

    /**
     * The event sink is a new PlayerConfig on each call; nothing is kept, which is why
     * resetEventSink does nothing.
     */
    public static PlayerConfig createEventSink() {
        return new PlayerConfig();
    }

    public static void resetEventSink() {
        // Nothing is cached, so there is nothing to reset.
    }

    /**
     * A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one.
     */
    public static Handler createHandler() {
        return new Handler();
    }

    public static BasePlayer createCastPlayer(Player player) {
        return new CastPlayer(player);
    }

    public static BasePlayer createLocalPlayer(Player player) {
        return new LocalVideoPlayer(player);
    }

    public static Placeholder createState() {
        return new Placeholder();
    }

    public static HitTracker createHitTracker() {
        return new HitTracker();
    }

    public static UrlSigner createUrlSigner() {
        return new UrlSigner();
    }
}
