/*
 * Tests that run against the stub server on a Robolectric device. They cover launching the app and
 * opening a ringtone detail, the timing of the close broadcast that ends each interstitial step
 * under several ad settings, and the analytics hits the app records. Each test counts broadcasts
 * and hits from a starting point, so earlier ones are not counted. setUp and tearDown remove the
 * interstitial ad before and after every test.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.dorrorix.kpop.ringtones.ads.InterstitialManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServerRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Banners, the interstitial step and analytics against their stand-ins.
 */
@RunWith(StubServerRunner.class)
public class AdsAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the app's tracker config; tests note the size of its getHits list before acting
     * and read only the hits added after that.
     */
    private final Tracker tracker = GoogleAnalytics.getInstance(app).newTracker(R.xml.global_tracker);
    /**
     * Its shadow turns the active network off and back on.
     */
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void setUp() {
        // The config must be loaded before any ad or screen code runs.
        assertTrue(Device.waitForConfig());
        // A fresh manager on this test's application.
        InterstitialManager.getInstance().removeInterstitialAd();
    }

    @After
    public void tearDown() {
        // Clears the default handler for uncaught exceptions before the next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        InterstitialManager.getInstance().removeInterstitialAd();
    }

    /**
     * The close broadcast sent from MainApplication marks the end of an interstitial step. It is
     * counted over every broadcast since the test began, so callers compare the result with an
     * earlier count.
     */
    private int closes() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("CloseDetailActivity".equals(sent.getAction()) && "MainApplication".equals(sent.getStringExtra("SendFrom"))) {
                count++;
            }
        }
        return count;
    }

    private List<Map<String, String>> newHits(int from) {
        List<Map<String, String>> hits = tracker.getHits();
        // Only the hits from index from onward, e.g. from 4 with eight hits gives hits 4 to 7.
        return hits.subList(from, hits.size());
    }

    @Test
    public void bannersStayHiddenAndLeavingTheDetailEndsAfterTheInterstitialStep() {
        int hits = tracker.getHits().size();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(StartActivity.class, launch).setup();
        // 1200 ms lets the splash start MainActivity, which the next line takes as the next
        // started activity.
        Device.run(1200);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Device.run(500);
        assertEquals(View.GONE, main.findViewById(R.id.layout_add).getVisibility());
        // Screen names carry the suffix "_1.1.4"; the list of new hits is the failure message.
        assertTrue(newHits(hits).toString(), newHits(hits).stream().anyMatch(h -> "StartActivity_1.1.4".equals(h.get("&cd"))));
        assertTrue(newHits(hits).stream().anyMatch(h -> "MainActivity_1.1.4".equals(h.get("&cd")) && "screenview".equals(h.get("&t"))));

        ListView list = main.findViewById(R.id.listview_ringtone);
        // A fresh row view from the adapter; its detail button starts DetailActivity.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_click_detail).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Device.run(300);
        assertEquals(View.GONE, detail.findViewById(R.id.layout_add).getVisibility());

        // Back: no interstitial is ready, so the close broadcast ends the detail screen.
        detail.findViewById(R.id.back_step).performClick();
        // Waits up to 4 s for the detail to finish, and exactly one close broadcast is expected.
        assertTrue(Device.waitFor(detail::isFinishing, 4000));
        assertEquals(1, closes());
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that time.
     */
    private static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void interstitialStepEndsAtOnceWhenItCannotShowElseAfterItsWait() {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        InterstitialManager manager = InterstitialManager.getInstance();
        manager.initInterstitialAd();
        idle(100);

        // An ads type other than AdMob: nothing is ready, so the close comes after the 3 s wait.
        preferences.putValue("STYLE_ADS", "ironsrc").clearKeepValues();
        int closed = closes();
        assertTrue(manager.showInterstitialAd());
        // No close at 2.5 s and one by 3.1 s, so the wait ends between those two points.
        idle(2500);
        assertEquals(closed, closes());
        idle(600);
        assertEquals(closed + 1, closes());

        // AdMob has no fill (and IronSource nothing ready): closed without the wait.
        preferences.putValue("STYLE_ADS", "admob_validate").clearKeepValues();
        closed = closes();
        assertTrue(manager.showInterstitialAd());
        // With AdMob the close arrives within 100 ms; the 3.5 s idle that follows lets any wait
        // still pending from this step run out before the next case.
        idle(100);
        assertEquals(closed + 1, closes());
        idle(3500);

        // Interstitials off, offline, or during the cool-down after an ad: closed at once.
        preferences.putValue("supportInter", false).clearKeepValues();
        closed = closes();
        // Each of these three cases returns false and sends the close before returning, so no idle
        // is needed, and the count rises to closed + 3.
        assertFalse(manager.showInterstitialAd());
        assertEquals(closed + 1, closes());
        preferences.putValue("supportInter", true).clearKeepValues();
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network means offline; the saved network info is set back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(manager.showInterstitialAd());
        assertEquals(closed + 2, closes());
        shadowOf(cm).setActiveNetworkInfo(online);
        preferences.putValue("waitingShowNextInter", 30);
        // Starts a 30 s cool-down: showing is still refused at 29 s and allowed again by 30.5 s.
        manager.countDownToWaitingNextInter();
        assertFalse(manager.showInterstitialAd());
        assertEquals(closed + 3, closes());
        idle(29000);
        assertFalse(manager.showInterstitialAd());
        idle(1500);
        assertTrue(manager.showInterstitialAd());
        // Lets the wait of this last step finish inside the test.
        idle(3500);
    }

    @Test
    public void aStepAfterAnOpenedAdStillEndsAfterItsWait() throws Exception {
        // A cool-down of 0, so the ad opened earlier does not block this step.
        RingtonePreferences.getInstance().putValue("STYLE_ADS", "ironsrc").putValue("waitingShowNextInter", 0).clearKeepValues();
        InterstitialManager manager = InterstitialManager.getInstance();
        manager.initInterstitialAd();
        idle(100);
        // An IronSource ad opened on an earlier step; now nothing is ready.
        Field listener = InterstitialManager.class.getDeclaredField("interstitialListener");
        // The manager's own listener is fetched so that the opened callback reaches the manager
        // the way an ad event would.
        listener.setAccessible(true);
        ((InterstitialListener) listener.get(manager)).onInterstitialAdOpened();
        int closed = closes();
        assertTrue(manager.showInterstitialAd());
        // After an opened ad, the step still ends by the 3.1 s mark.
        idle(3100);
        assertEquals(closed + 1, closes());
    }

    @Test
    public void eventsCarryTheActionLabelAndValueTheAppGives() {
        MainApplication application = (MainApplication) app;
        int from = tracker.getHits().size();
        application.recordEvent("Give5Stars", "LeftMenu", "5");
        application.recordEvent("MainActivity", "OpenFromNotify", "love", "s-1");
        application.recordScreen("OpenRequestRingtone");
        List<String> hits = new ArrayList<>();
        // TreeMap sorts the keys, so each hit prints in a fixed order that the strings below can
        // match.
        newHits(from).forEach(hit -> hits.add(new TreeMap<>(hit).toString()));
        // Events get the category "Action_1.1.4", and "5" is sent as the value 5.
        assertTrue(hits.contains("{&ea=Give5Stars, &ec=Action_1.1.4, &el=LeftMenu, &ev=5, &t=event}"));
        // With four values the first becomes the screen name (&cd), and "s-1" is sent as the value
        // 1.
        assertTrue(hits.contains("{&cd=MainActivity, &ea=OpenFromNotify, &ec=Action_1.1.4, &el=love, &ev=1, &t=event}"));
        // recordScreen adds the suffix and sends a screenview hit.
        assertTrue(hits.contains("{&cd=OpenRequestRingtone_1.1.4, &t=screenview}"));
    }
}
