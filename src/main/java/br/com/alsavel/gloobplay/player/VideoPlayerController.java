package br.com.alsavel.gloobplay.player;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import preroll.PrerollAdLoader;

/**
 * Runs the pre-roll step before a video: the ad tag is requested from the ad loader, and the
 * content resumes once it answers. The loader serves no ad, so every play() ends in exactly one
 * onContentResume.
 */
public class VideoPlayerController {

    private static final String TAG = VideoPlayerController.class.getSimpleName();

    /**
     * Hands the screen between the ad and the content. The screens build their content player in
     * onContentResume.
     */
    public interface AdPlayerCallback {
        void onContentResume();

        void onContentPause();

        void onAdLoaded();
    }

    private final AdVideoPlayer mAdVideoPlayer;
    private final String mAdUiLanguage;
    private final String mAdTagUrl;
    private final PrerollAdLoader mAdLoader = new PrerollAdLoader();
    private AdPlayerCallback mAdPlayerCallback;

    /**
     * The ad UI container would hold an ad's own controls; as no ad is served it is not kept.
     */
    public VideoPlayerController(Context context, AdVideoPlayer adVideoPlayer, ViewGroup adUiContainer,
                                 String adUiLanguage, String adTagUrl) {
        mAdVideoPlayer = adVideoPlayer;
        mAdUiLanguage = adUiLanguage;
        mAdTagUrl = adTagUrl;
    }

    public void setAdPlayerCallback(AdPlayerCallback adPlayerCallback) {
        mAdPlayerCallback = adPlayerCallback;
    }

    public void play(int videoId, String label) {
        Log.d(TAG, String.format("Pre-roll for video %d (%s)", videoId, label));
        mAdLoader.requestAds(mAdTagUrl, mAdUiLanguage, adLoaderListener);
    }

    public void pause() {
        mAdVideoPlayer.pause();
    }

    public void resume() {
        mAdVideoPlayer.resume();
    }

    private final PrerollAdLoader.Listener adLoaderListener = new PrerollAdLoader.Listener() {
        @Override
        public void onNoAd(String adTagUrl) {
            mAdPlayerCallback.onContentResume();
        }
    };
}
