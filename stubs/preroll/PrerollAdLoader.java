/*
 * Stand-in for the pre-roll video-ad SDK behind the app's VideoPlayerController (the code names no
 * SDK). It serves no ad: each request is logged and answered "no ad" on the main looper, so the
 * answer arrives after the caller has returned, as a network answer would.
 */
package preroll;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PrerollAdLoader {

    public interface Listener {
        void onNoAd(String adTagUrl);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void requestAds(final String adTagUrl, String language, final Listener listener) {
        Log.d("PrerollAdLoader", "Ad request " + adTagUrl + " (" + language + "): no ad");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAd(adTagUrl);
            }
        });
    }
}
