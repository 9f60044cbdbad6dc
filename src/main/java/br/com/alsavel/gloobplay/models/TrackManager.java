/*
 * Process-wide analytics helper. The first getInstance call builds the single instance, which sets
 * up the analytics SDK with the app's tracking id and a local dispatch period. Screen views and
 * events carry four custom dimensions: provider, client id, login state, and device name with SDK
 * level. These are read from the stored Session each time a hit is built. Exceptions raised while
 * building or sending a hit are caught and logged, not passed to the caller.
 */
package br.com.alsavel.gloobplay.models;

import android.os.Build;
import android.util.Log;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.support.Devices;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackManager {

    private GoogleAnalytics analytics;
    private Tracker mTracker;
    /**
     * Screen name from the most recent trackPageView call; empty until the first call.
     */
    private String lastPageView = "";

    public static final String TRACKMANAGER_DEFAUL_EVENT_ACTION = "Gloob Play";
    public static final String TRACK_MANAGER_TAG = "TrackManager";
    /**
     * 5 * 3 * 60 = 900 seconds, so queued hits go out locally every 15 minutes unless
     * dispatchLocalHits sends them sooner.
     */
    public static final int DISPATCH_PERIOD_IN_SECONDS = 5 * 3 * 60;

    public static interface ITrackableEvent {
        String getCategoryForTrack();
        String getLabelForTrack(String... tags);
    }

    public static interface ITrackablePageView {
        String getScreenName();
    }

    /**
     * The holder class delays building the instance until getInstance is first called. JVM class
     * initialization makes that construction happen once.
     */
    private static class SingletonHolder {
        public static final TrackManager INSTANCE = new TrackManager();
    }

    /**
     * Needs GloobApplication.application() to be available, because setup takes both the SDK
     * instance and the tracking id resource from it.
     */
    private TrackManager() {
        setupGoogleAnalyticsSdk();
    }

    public void trackPageView(ITrackablePageView trackablePageView) {
        try {
            // lastPageView is updated before the hit is sent, so it changes even if the send then
            // fails.
            lastPageView = trackablePageView.getScreenName();
            mTracker.setScreenName(trackablePageView.getScreenName());
            mTracker.send(getScreenBuilderWithCustomDimentions().build());
            Log.d(TRACK_MANAGER_TAG, String.format("PageView: %s", trackablePageView.getScreenName()));
        } catch (Exception ex) {
            Log.e(TRACK_MANAGER_TAG, "Erro ao fazer o track do pageview");
        }
    }

    public void trackEvent(ITrackableEvent trackableEvent, String... params) {

        try {
            // Category and label come from the event, while the action is always the fixed
            // app-name constant. getLabelForTrack is called again for the log line, so it runs
            // twice per event.
            mTracker.send(getEventBuilderWithCustomDimentions()
                    .setCategory(trackableEvent.getCategoryForTrack())
                    .setAction(TRACKMANAGER_DEFAUL_EVENT_ACTION)
                    .setLabel(trackableEvent.getLabelForTrack(params))
                    .build());
            Log.d(TRACK_MANAGER_TAG, String.format("Event: %s #### %s", trackableEvent.getCategoryForTrack(), trackableEvent.getLabelForTrack(params)));
        } catch (Exception ex) {
            Log.e(TRACK_MANAGER_TAG, String.format("Erro ao fazer o track do evento %s", trackableEvent.getCategoryForTrack()));
        }

    }


    private void setupGoogleAnalyticsSdk() {
        analytics = GoogleAnalytics.getInstance(GloobApplication.application());
        analytics.setLocalDispatchPeriod(DISPATCH_PERIOD_IN_SECONDS);
        // The tracking id comes from the ga_track_ua_release string resource.
        String gaID = GloobApplication.application().getResources().getString(R.string.ga_track_ua_release);
        mTracker = analytics.newTracker(gaID);
    }

    public void dispatchLocalHits() {
        analytics.dispatchLocalHits();
    }

    private HitBuilders.ScreenViewBuilder getScreenBuilderWithCustomDimentions() {
        String provider = "";
        String cliendId = "";
        String isLogged = "não logado";
        String deviceInfo = String.format("%s|%d", Devices.getDeviceName(), Build.VERSION.SDK_INT);


        // When signed in, dimension 1 is the provider name and dimension 2 joins client id and
        // provider with an underscore; for example, client 42 with provider X gives "42_X". When
        // signed out, both are empty strings and dimension 3 keeps the signed-out label.
        if (Session.isSignedIn()) {
            provider = Session.getCurrentSession().getProvider().getName();
            cliendId = String.format("%s_%s", Session.getCurrentSession().getUser().getCliendId(), provider);
            isLogged = "logado";
        }

        return new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, provider)
                .setCustomDimension(2, cliendId)
                .setCustomDimension(3, isLogged)
                .setCustomDimension(4, deviceInfo);
    }

    /**
     * Builds the same four dimension values as the screen-view builder, attached to an event hit
     * instead.
     */
    private HitBuilders.EventBuilder getEventBuilderWithCustomDimentions() {
        String provider = "";
        String cliendId = "";
        String isLogged = "não logado";
        String deviceInfo = String.format("%s|%d", Devices.getDeviceName(), Build.VERSION.SDK_INT);


        if (Session.isSignedIn()) {
            provider = Session.getCurrentSession().getProvider().getName();
            cliendId = String.format("%s_%s", Session.getCurrentSession().getUser().getCliendId(), provider);
            isLogged = "logado";
        }

        return new HitBuilders.EventBuilder()
                .setCustomDimension(1, provider)
                .setCustomDimension(2, cliendId)
                .setCustomDimension(3, isLogged)
                .setCustomDimension(4, deviceInfo);
    }

    public static TrackManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public String getLastPageView() {
        return lastPageView;
    }
}
