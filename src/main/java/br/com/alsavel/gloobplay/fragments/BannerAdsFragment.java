/*
 * Takes an AdView and the DispatcherActivity through newInstance, puts the ad into its holder once
 * the view exists, and hands control back to the dispatcher when closed.
 */
package br.com.alsavel.gloobplay.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.support.Finder;

import com.google.android.gms.ads.AdView;

/**
 * Shows the ad loaded during start-up. Its close control moves on to the main activity.
 */
public class BannerAdsFragment extends GloobFragment {

    private AdView mAdView;
    private DispatcherActivity mDispatcherActivity;

    /**
     * Both fields must be set before onViewCreated runs, because it reads both of them.
     */
    public static BannerAdsFragment newInstance(AdView adView, DispatcherActivity dispatcherActivity) {
        BannerAdsFragment fragment = new BannerAdsFragment();
        fragment.mAdView = adView;
        fragment.mDispatcherActivity = dispatcherActivity;
        return fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_banner_ads;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup adHolder = Finder.findViewById(mView, R.id.fragment_banner_ads_holder);
        // mView was set by GloobFragment.onCreateView before this point. An AdView that already
        // has a parent cannot be added here.
        adHolder.addView(mAdView);

        mView.findViewById(R.id.fragment_banner_ads_close).setOnClickListener(closeClickListener);
    }

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled so repeated taps start the main activity only once.
            v.setEnabled(false);
            mDispatcherActivity.startMainActivity();
        }
    };
}
