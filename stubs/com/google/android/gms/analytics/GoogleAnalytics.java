/*
 * Stand-in for Google Analytics (Play services): no network. Every hit its trackers are sent is
 * logged and kept, in order, in getHits(); dispatchLocalHits logs how many were sent so far.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private int mDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void dispatchLocalHits() {
        Log.d(TAG, "dispatch (every " + mDispatchPeriod + " s): " + mHits.size() + " hits");
    }

    void record(Map<String, String> hit) {
        Log.d(TAG, "hit " + hit);
        mHits.add(hit);
    }

    /**
     * Every hit sent through any tracker, oldest first.
     */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
