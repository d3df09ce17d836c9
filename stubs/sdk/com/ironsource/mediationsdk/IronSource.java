// Stand-in for the IronSource SDK's IronSource facade: interstitials are never ready. A load
// reports onInterstitialAdLoadFailed and a show reports onInterstitialAdShowFailed, both on the
// main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public final class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL,
        BANNER
    }

    private static final int ERROR_NO_FILL = 1;
    private static final int ERROR_NOT_READY = 2;

    private static volatile InterstitialListener interstitialListener;
    private static Handler mainHandler;

    private IronSource() {
    }

    /**
     * Empty here, as are onResume and onPause. The SDK's init starts the listed ad units with the
     * app key, while this stub uses neither appKey nor adUnits.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        postToListener(new ListenerCall() {
            @Override
            public void call(InterstitialListener listener) {
                listener.onInterstitialAdLoadFailed(
                        new IronSourceError(ERROR_NO_FILL, "No fill: this build never loads interstitials"));
            }
        });
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial() {
        postToListener(new ListenerCall() {
            @Override
            public void call(InterstitialListener listener) {
                listener.onInterstitialAdShowFailed(
                        new IronSourceError(ERROR_NOT_READY, "No interstitial is ready to show"));
            }
        });
    }

    private interface ListenerCall {
        void call(InterstitialListener listener);
    }

    private static synchronized void postToListener(final ListenerCall call) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener listener = interstitialListener;
                if (listener != null) {
                    call.call(listener);
                }
            }
        });
    }
}
