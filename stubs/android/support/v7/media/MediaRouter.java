/*
 * Stand-in for the support library's MediaRouter (mediarouter-v7, not served): one router per
 * context, which tells its registered callbacks about each route provider a caller adds.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

public final class MediaRouter {
    private static final Map<Context, MediaRouter> sInstances = new HashMap<Context, MediaRouter>();

    private final List<Callback> mCallbacks = new ArrayList<Callback>();

    public static synchronized MediaRouter getInstance(Context context) {
        MediaRouter router = sInstances.get(context);
        if (router == null) {
            router = new MediaRouter();
            sInstances.put(context, router);
        }
        return router;
    }

    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Reports a provider as added to every registered callback.
     */
    public void addProvider(ProviderInfo provider) {
        for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
            callback.onProviderAdded(this, provider);
        }
    }

    public static class Callback {
        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }
    }

    /**
     * A source of routes; its list takes the routes a caller adds.
     */
    public static final class ProviderInfo {
        private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();

        public List<RouteInfo> getRoutes() {
            return mRoutes;
        }
    }

    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_REMOTE = 1;

        private final String mName;
        private final int mPlaybackType;

        public RouteInfo(String name, int playbackType) {
            mName = name;
            mPlaybackType = playbackType;
        }

        public String getName() {
            return mName;
        }

        public int getPlaybackType() {
            return mPlaybackType;
        }
    }
}
