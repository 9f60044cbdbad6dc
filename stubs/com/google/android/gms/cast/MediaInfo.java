/*
 * Stand-in for Google Play services' cast MediaInfo (play-services-cast, not served): what a cast
 * receiver is asked to play, built with a Builder.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    private String mContentType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        /**
         * Custom data and the stream type are for a receiver's own player, which the stand-in
         * lacks, so neither is kept.
         */
        public Builder setCustomData(JSONObject customData) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
