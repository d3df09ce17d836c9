/*
 * Manages interstitial ads from two networks, AdMob and IronSource, and makes sure the app
 * receives a "close detail" broadcast after every show attempt, whether or not an ad appears.
 * initInterstitialAd must run before the first show, because it creates and loads the AdMob ad and
 * registers the IronSource listener. showInterstitialAd posts the choice of network to the main
 * thread and starts a fallback timer. The listeners update two flags, isInterShowed and
 * isWaitingToNextInter. These flags let the timer cancel itself once an ad opens, and they block
 * further shows for a configured cooldown after an ad opens.
 */
package com.dorrorix.kpop.ringtones.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;

public class InterstitialManager {
    public static final String RANDOM = "random";
    public static final String ONLY_ADMOB = "only_admob";
    /**
     * Compared case-insensitively against the configured ads type; when it matches,
     * initInterstitialAd skips loading an IronSource interstitial.
     */
    public static final String ADMOB_VALIDATE = "admob_validate";

    private static InterstitialManager instance;
    /**
     * Set true when an ad opens or an AdMob show succeeds, and reset to false at the start of each
     * show; CheckInterAdTimer polls it to cancel the fallback broadcast.
     */
    private boolean isInterShowed = false;
    /**
     * True from the moment a CountDownToWaitingNextInter is constructed until it finishes; while
     * it is true, showInterstitialAd refuses and only broadcasts the close.
     */
    private boolean isWaitingToNextInter = false;

    /**
     * The fallback window is 3000 ms, polled every 500 ms, so isInterShowed is checked about six
     * times before onFinish broadcasts the close.
     */
    private long MAX_WAIT_TIMER = 3 * 1000;
    private long TIMER_INTERVAL = 500;

    private InterstitialAd admInterstitialAd;
    private InterstitialListener interstitialListener = null;
    private Handler mainHandler;
    private Context context;

    /**
     * MobileAds initialization failures are swallowed so construction still succeeds; the handler
     * is bound to the main looper so that show logic and the CountDownTimers run on the main
     * thread.
     */
    private InterstitialManager(Context context) {
        this.context = context;
        try {
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        } catch (Exception e) {
        }
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public static InterstitialManager newInstance(Context context) {
        return new InterstitialManager(context);
    }

    /**
     * Lazily builds the shared instance from the application context; it returns null while
     * MainApplication has no instance, so callers can get null.
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = InterstitialManager.newInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Picks the max_ad_content_rating network extra from isSupportInter, so AdMob requests carry
     * one of two content ratings depending on that preference.
     */
    public static AdRequest buildAdRequest() {
        Bundle bundle = new Bundle();
        if (RingtonePreferences.getInstance().isSupportInter()) {
            bundle.putString("max_ad_content_rating", "MA");
        } else {
            bundle.putString("max_ad_content_rating", "G");
        }

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
    }


    /**
     * Returns false and broadcasts the close at once during the cooldown, when interstitials are
     * disabled, or when offline; otherwise it defers all the work to the main thread.
     */
    public synchronized boolean showInterstitialAd() {
        if (isWaitingToNextInter
                || !RingtonePreferences.getInstance().isSupportInter()
                || !InternetChecker.isNetworkConnected(context)) {
            sendBroadcastCloseDetail();
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RingtonePlayer.getInstance().pause();
                    // The fallback timer starts before any show attempt, so the close broadcast
                    // still happens if none of the branches below shows an ad. An ad shown on an
                    // earlier call must not cancel it.
                    isInterShowed = false;
                    new CheckInterAdTimer(MAX_WAIT_TIMER, TIMER_INTERVAL).start();
                    RingtonePreferences preferences = RingtonePreferences.getInstance();
                    // IronSource is tried first only when it is supported, ready and isOpenAd is
                    // set; otherwise AdMob is used if enabled, and its failure falls back to
                    // IronSource inside showInterAdmob; when no branch runs, the timer's onFinish
                    // sends the close.
                    if (preferences.supportIronsrc() && IronSource.isInterstitialReady() && preferences.isOpenAd()) {
                        IronSource.showInterstitial();
                    } else if (preferences.isShowAdmob()) {
                        showInterAdmob();
                    } else if (preferences.isOpenAd() && IronSource.isInterstitialReady()) {
                        IronSource.showInterstitial();
                    }
                } catch (Exception e) {
                    Commons.LOG(e, "error: ");
                }
            }
        });
        // True only means the attempt was posted, not that an ad was shown.
        return true;
    }

    /**
     * Starts an AdMob load, creating the ad object if needed, and registers the IronSource
     * listener only once thanks to the null check, so repeated calls don't stack listeners.
     */
    public void initInterstitialAd() {
        String adsType = RingtonePreferences.getInstance().getAdsType();
        requestAdmobInterstitialAd();

        if (interstitialListener == null) {
            interstitialListener = new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

                }

                @Override
                public void onInterstitialAdOpened() {
                    // Opening marks the show as successful, which stops the fallback timer, and
                    // starts the cooldown before the next interstitial.
                    isInterShowed = true;
                    countDownToWaitingNextInter();
                }

                @Override
                public void onInterstitialAdClosed() {
                    // Preloads the next IronSource interstitial as soon as one closes, so a later
                    // call finds it ready.
                    IronSource.loadInterstitial();
                }

                @Override
                public void onInterstitialAdShowSucceeded() {
                    // Both show success and show failure send the close broadcast, so the caller
                    // continues in either case.
                    sendBroadcastCloseDetail();
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    sendBroadcastCloseDetail();
                }

                @Override
                public void onInterstitialAdClicked() {
                }
            };
            IronSource.setInterstitialListener(interstitialListener);
        }

        // When the ads type is admob_validate, only AdMob is loaded; otherwise IronSource loads if
        // it is not already ready.
        if (!ADMOB_VALIDATE.equalsIgnoreCase(adsType)) {
            if (!IronSource.isInterstitialReady()) {
                IronSource.loadInterstitial();
            }
        }
    }


    /**
     * Creates the AdMob ad, wires its listener, then calls requestAdmobInterstitialAd, which now
     * finds a non-null ad and issues the actual load; the mutual call therefore stops after one
     * round.
     */
    private void initInterAdmob() {
        try {
            admInterstitialAd = new InterstitialAd(context);
            admInterstitialAd.setAdUnitId(context.getString(R.string.admod_ad_inter_unit_id));
            admInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the AdMob ad sends the close broadcast and immediately requests the
                    // next ad.
                    sendBroadcastCloseDetail();
                    requestAdmobInterstitialAd();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    countDownToWaitingNextInter();
                }
            });
            requestAdmobInterstitialAd();
        } catch (Exception e) {
            Commons.LOG(e, "error: ");
        }
    }

    /**
     * Loads only when nothing is loaded and no load is in flight, which avoids duplicate requests.
     */
    private void requestAdmobInterstitialAd() {
        try {
            if (admInterstitialAd == null) {
                initInterAdmob();
            } else {
                if (!isAdmobLoaded() && !admInterstitialAd.isLoading()) {
                    AdRequest adRequest = buildAdRequest();
                    admInterstitialAd.loadAd(adRequest);
                }
            }
        } catch (Exception e) {
            // Dropping the ad on failure makes the next request rebuild it through initInterAdmob.
            admInterstitialAd = null;
        }
    }


    /**
     * AdMob first; if it can't show, IronSource is used when isOpenAd is set and an ad is ready;
     * otherwise the close is broadcast directly.
     */
    private synchronized void showInterAdmob() {
        isInterShowed = displayAdmobInter();
        if (!isInterShowed) {
            if (RingtonePreferences.getInstance().isOpenAd() && IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            } else {
                sendBroadcastCloseDetail();
            }
        }
    }

    /**
     * Returns true only when a loaded ad's show() did not throw; a throwing ad is discarded so it
     * gets recreated later.
     */
    private boolean displayAdmobInter() {
        if (isAdmobLoaded()) {
            try {
                admInterstitialAd.show();
                return true;
            } catch (Exception e) {
                admInterstitialAd = null;
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isAdmobLoaded() {
        return !(admInterstitialAd == null) && admInterstitialAd.isLoaded();
    }


    public void removeInterstitialAd() {
        removeInterstitialAd(false);
    }

    /**
     * Only the false path clears anything: it drops the ad, handler, context and shared instance,
     * so the next getInstance call builds a new manager; passing true does nothing.
     */
    protected void removeInterstitialAd(boolean isLoadNewAd) {
        if (!isLoadNewAd) {
            //Remove inter admob
            if (admInterstitialAd != null) {
                admInterstitialAd = null;
            }
            //Remove another properties data
            mainHandler = null;
            context = null;
            instance = null;
        }
    }

    /**
     * Exceptions are swallowed, so a missing MainApplication instance makes this a silent no-op.
     */
    private void sendBroadcastCloseDetail() {
        try {
            MainApplication.getInstance().sendBroadcastCloseDetail();
        } catch (Exception e) {
        }
    }

    /**
     * The cooldown comes from the waitingShowNextInter preference, in seconds; for example 30
     * gives a 30000 ms timer ticking every 3000 ms, while 0 or a negative value starts no
     * cooldown.
     */
    public void countDownToWaitingNextInter() {
        long time = RingtonePreferences.getInstance().getInteger("waitingShowNextInter", 0);
        if (time > 0) {
            time = time * 1000;
            new CountDownToWaitingNextInter(time, time / 10).start();
        }
    }

    private class CountDownToWaitingNextInter extends CountDownTimer {

        public CountDownToWaitingNextInter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The flag is raised in the constructor, so the block begins as soon as the timer is
            // created, before start() runs.
            isWaitingToNextInter = true;
        }

        @Override
        public void onFinish() {
            isWaitingToNextInter = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }
    private class CheckInterAdTimer extends CountDownTimer {

        public CheckInterAdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendBroadcastCloseDetail();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Cancelling stops the timer before onFinish, so a shown ad does not get a second
            // close broadcast from this timer; the ad's own listener sends that broadcast instead.
            if (isInterShowed) {
                this.cancel();
            }
        }
    }
}
