/*
 * Stand-in for Google Play services' RemoteMediaPlayer (play-services-cast, not served): the
 * receiver's side of a cast session. It records the loaded media, whether it plays and the stream
 * position, plain numbers that change only when told (no clock runs).
 */
package com.google.android.gms.cast;

public class RemoteMediaPlayer {
    private MediaInfo mMediaInfo;
    private boolean mPlaying;
    private long mPosition;

    public void load(MediaInfo mediaInfo, boolean autoplay, long position) {
        mMediaInfo = mediaInfo;
        mPlaying = autoplay;
        mPosition = position;
    }

    public void play() {
        mPlaying = mMediaInfo != null;
    }

    public void pause() {
        mPlaying = false;
    }

    public void seek(long position) {
        mPosition = position;
    }

    public void stop() {
        mMediaInfo = null;
        mPlaying = false;
        mPosition = 0;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getApproximateStreamPosition() {
        return mPosition;
    }

    /**
     * The receiver is not told the length of the media, so it reports none.
     */
    public long getStreamDuration() {
        return 0;
    }
}
