/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads, not served): the AdView's callbacks,
 * empty unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
