/*
 * Stand-in for Firebase Analytics: the app only obtains the instance; this one logs its creation
 * and sends nothing anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            Log.d("FirebaseAnalytics", "started for " + context.getPackageName());
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }
}
