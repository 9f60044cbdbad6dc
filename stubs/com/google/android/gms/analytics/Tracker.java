/*
 * Stand-in for the Google Analytics Tracker: adds the tracking id and the current screen name to
 * each hit and hands it to its GoogleAnalytics, which keeps it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mAnalytics.record(hit);
    }
}
