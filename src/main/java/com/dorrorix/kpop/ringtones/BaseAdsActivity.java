/*
 * Adds a banner ad to BaseActivity screens. Every resume calls onAds, which looks up the ad
 * layouts once and, while a network is connected, loads a banner into R.id.ad_detail; with no
 * network the outer ad layout is hidden. Both layouts become visible only after a banner loads.
 * Pause and resume are forwarded to the AdView, and onDestroy calls offAds to destroy it and reset
 * the listener flag.
 */
package com.dorrorix.kpop.ringtones;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.dorrorix.kpop.ringtones.ads.InterstitialManager;
import com.dorrorix.kpop.ringtones.common.InternetChecker;

public abstract class BaseAdsActivity extends BaseActivity {
    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected View mLayoutAdd = null;

    /**
     * Keeps the load listener from being attached more than once; offAds resets it.
     */
    protected boolean isAddAdmob = false;

    protected void initAds() {
        mLayoutAdd = findViewById(R.id.layout_add);
        mLayoutAdmob = findViewById(R.id.layout_gms_ads);
    }

    private void initAdViewAdmob() {
        if (mLayoutAdmob != null) {
            mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
            if (!isAddAdmob) {
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                    }

                    @Override
                    public void onAdLoaded() {
                        mLayoutAdd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
            }
            // Runs on every resume while connected, not only the first time.
            mAdView.loadAd(InterstitialManager.buildAdRequest());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        onAds();
    }

    public void onAds() {
        // A null outer layout is taken to mean the views have not been looked up yet.
        if (mLayoutAdd == null) {
            initAds();
        }

        if (InternetChecker.isNetworkConnected(this)) {
            initAdViewAdmob();
        } else {
            mLayoutAdd.setVisibility(View.GONE);
        }
    }

    public void offAds() {
        isAddAdmob = false;

        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mLayoutAdd != null) {
            // INVISIBLE, unlike GONE, keeps the ad space in the layout.
            mLayoutAdd.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        offAds();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
}
