/*
 * Stand-in for the Cast Companion Library's VideoCastManager (not served): one always connected
 * cast device for the whole process. Every call is recorded on its RemoteMediaPlayer stand-in and
 * logged.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

public class VideoCastManager {
    private static VideoCastManager sInstance;

    private final RemoteMediaPlayer mRemoteMediaPlayer = new RemoteMediaPlayer();

    public static synchronized VideoCastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    /**
     * The real library opens its cast controller screen here; the stand-in loads the media.
     */
    public void startVideoCastControllerActivity(Context context, MediaInfo media, int position, boolean shouldStart) {
        load(media, shouldStart, position);
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        load(media, autoPlay, position);
    }

    private void load(MediaInfo media, boolean autoPlay, int position) {
        Log.i("VideoCastManager", "load " + media.getContentId() + " (" + media.getContentType() + ") at " + position);
        mRemoteMediaPlayer.load(media, autoPlay, position);
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return mRemoteMediaPlayer;
    }

    public boolean isRemoteMediaLoaded() {
        return mRemoteMediaPlayer.getMediaInfo() != null;
    }

    public boolean isRemoteMediaPlaying() {
        return mRemoteMediaPlayer.isPlaying();
    }

    public void play() {
        mRemoteMediaPlayer.play();
    }

    public void pause() {
        mRemoteMediaPlayer.pause();
    }

    public void seek(int position) {
        mRemoteMediaPlayer.seek(position);
    }

    public void stop() {
        mRemoteMediaPlayer.stop();
    }
}
