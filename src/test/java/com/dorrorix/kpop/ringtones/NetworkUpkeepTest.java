/*
 * Drives the app under the stub server and checks the network upkeep: prompts while offline,
 * reloading the top lists on return, and picking storage and server from the config lists. Each
 * test reads its outcome from two places. One is the stub's request log, counted through
 * requests(); the other is URLBuilder's static fields. Commons.commonInfo, URLBuilder's fields and
 * the stored country are process-wide statics that the tests overwrite, so setUp saves or resets
 * them and tearDown puts them back. setUp also stops the origin-storage process and clears the
 * HTTP cache, so requests left over from earlier tests do not count.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.CommonInfo;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;
import com.dorrorix.kpop.ringtones.service.GetOriginStorageManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline prompts, reload on return, best storage and server, origin storage.
 */
@RunWith(StubServerRunner.class)
public class NetworkUpkeepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The config object as it was before the test; the storage tests replace the static with their
     * own, and tearDown restores this one.
     */
    private CommonInfo savedInfo;

    @Before
    public void setUp() throws InterruptedException {
        // The config task saves on a background thread. Its follow-up on the main thread, which
        // loads the top lists, is left to the test's own device, so the offline case runs it offline.
        for (int i = 0; i < 500 && RingtonePreferences.getInstance()
                .getLong(RingtonePreferences.ReferenceKey.UPDATE_TIME, 0) == 0; i++) {
            // Polls every 20 ms for at most 500 rounds, about 10 s, while UPDATE_TIME is still
            // zero, meaning no config save yet; on timeout the loop just ends and the test goes
            // on.
            Thread.sleep(20);
        }
        savedInfo = Commons.commonInfo;
        // Stops any origin-storage process left running, whose get-storage requests would
        // otherwise land in the log the origin test counts.
        GetOriginStorageManager.getInstance().cancelProcess();
        StubServer.reset();
        // A fresh process: no answers cached by the tests before.
        HttpRequest.cleanCache();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        GetOriginStorageManager.getInstance().cancelProcess();
        StubServer.reset();
        Commons.commonInfo = savedInfo;
        Commons.initPrivateKey(null);
        // The storage cases set kr, DE, VN and US, and the offline test runs under the stored
        // country, so OT is put back for later tests.
        RingtonePreferences.getInstance().setCountry("OT");
    }

    /**
     * Counts log lines containing the fragment as a substring, so "/rest/ringtopnew" matches each
     * logged request for that path whatever its query; two reloads give 2.
     */
    private static int requests(String part) {
        return (int) StubServer.log().stream().filter(l -> l.contains(part)).count();
    }

    @Test
    public void offlineAsksForNetworkAndReloadsTopListsOnReturn() {
        // The current network info is kept so that going back online can restore exactly it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Device.run(500);
        // Drops the activities started during setup, so that inside the loop
        // getNextStartedActivity sees only what each resume started.
        shadowOf(app).clearNextStartedActivities();

        // Each return to the app offline asks for the network: the dialog at most five times in
        // the process, a toast after that.
        StringBuilder answers = new StringBuilder();
        // Six offline resumes, each of which must give either the dialog (D) or exactly one new
        // toast (T). The dialog count is per process, and earlier tests may already have used
        // some, so zero to five D are allowed before the T's. "DDDDDT" and "TTTTTT" both pass, but
        // a round that gives neither makes the string shorter than six, and the test fails.
        for (int i = 0; i < 6; i++) {
            int toasts = ShadowToast.shownToastCount();
            main.pause().resume();
            Device.run(60);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && DialogRequireInternet.class.getName().equals(started.getComponent().getClassName())) {
                answers.append('D');
            } else if (ShadowToast.shownToastCount() == toasts + 1) {
                answers.append('T');
            }
        }
        assertTrue(answers.toString(), answers.toString().matches("D{0,5}T+") && answers.length() == 6);
        assertEquals(app.getString(R.string.internet_disconnected), ShadowToast.getTextOfLatestToast());

        // Yes in the dialog opens the settings.
        DialogRequireInternet dialog = Robolectric.buildActivity(DialogRequireInternet.class).setup().get();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());

        // Back online: the caches are cleared and both top lists reloaded, once.
        StubServer.reset();
        shadowOf(cm).setActiveNetworkInfo(online);
        main.pause().resume();
        assertTrue(Device.waitFor(() -> requests("/rest/ringtopnew") == 1 && requests("/rest/ringtopdown") == 1, 5000));
        // With the cache cleared, a second reload would show up as new requests rather than cache
        // hits; the count staying at one shows that a resume while already online does not reload.
        HttpRequest.cleanCache();
        main.pause().resume();
        Device.run(500);
        assertEquals(1, requests("/rest/ringtopnew"));
    }

    @Test
    public void bestStorageAndServerComeFromTheCountryOrItsRegion() {
        // Each list holds ';'-separated entries of the form REGION:url[,url...], tried in order.
        // KR has a storage entry but no server entry, and EU appears only for storage.
        Commons.commonInfo = new Gson().fromJson("{checkStorage: 'KR:http://kr.example;EU:http://eu.example;"
                + "ASI:http://asia.example;OT:http://down.example,http://ot.example', checkServer: "
                + "'ASI:http://asia-down.example,http://asia.example;OT:http://ot.example'}", CommonInfo.class);
        // The first OT storage candidate and the first ASI server candidate answer 404, so those
        // picks must fall through to the next URL.
        StubServer.setMode("down.example/ringstorage/check.txt", "404");
        StubServer.setMode("asia-down.example/ringtonegz/check.txt", "404");
        // Worked cases. For kr, the lowercase code still selects the KR storage; checkServer has
        // no KR entry, so the server is the OT one. DE gets the EU storage and, with no EU server
        // entry, the OT server. VN gets the ASI storage, and because asia-down fails, asia.example
        // as its server. US has no entry of its own and gets OT, where down.example fails and
        // ot.example wins.
        String[][] cases = {
                // country, storage, server
                {"kr", "http://kr.example/ringstorage/", "http://ot.example/ringtonegz/rest/"},
                {"DE", "http://eu.example/ringstorage/", "http://ot.example/ringtonegz/rest/"},
                {"VN", "http://asia.example/ringstorage/", "http://asia.example/ringtonegz/rest/"},
                {"US", "http://ot.example/ringstorage/", "http://ot.example/ringtonegz/rest/"}};
        for (String[] c : cases) {
            RingtonePreferences.getInstance().setCountry(c[0]);
            // SERVER_FAILED is cleared first, so the wait can tell when this round's check has set
            // it again; its becoming non-empty is the signal that the round has finished.
            URLBuilder.SERVER_FAILED = "";
            Commons.processBestStorage();
            assertTrue(c[0], Device.waitFor(() -> !URLBuilder.SERVER_FAILED.isEmpty(), 5000));
            assertEquals(c[0], c[1], URLBuilder.STORAGE_CONF1);
            assertEquals(c[0], c[1], URLBuilder.STORAGE_FAILED);
            assertEquals(c[0], c[2], URLBuilder.SERVER_FAILED);
        }
    }

    @Test
    public void aStalledStorageLosesTheCheckWithinItsTimeouts() {
        Commons.commonInfo = new Gson().fromJson("{checkStorage: 'OT:http://stalled.example,http://ot.example',"
                + " checkServer: 'OT:http://ot.example'}", CommonInfo.class);
        // The stalled host never answers, so the 5 s wait can pass only if the check gives up on
        // it by its own timeouts and takes ot.example.
        StubServer.setMode("stalled.example/ringstorage/check.txt", "stall");
        RingtonePreferences.getInstance().setCountry("US");
        URLBuilder.SERVER_FAILED = "";
        Commons.processBestStorage();
        assertTrue(Device.waitFor(() -> !URLBuilder.SERVER_FAILED.isEmpty(), 5000));
        assertEquals("http://ot.example/ringstorage/", URLBuilder.STORAGE_CONF1);
    }

    @Test
    public void originStorageIsFetchedWhileTheAppIsInFrontAndUsedForDownloads() {
        String origin = "get-storage.php?lang=en_KR";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // One fetch when the main activity starts, and one more after the main looper is advanced
        // by 601 seconds.
        assertTrue(Device.waitFor(() -> requests(origin) == 1, 3000));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(601));
        assertTrue(Device.waitFor(() -> requests(origin) == 2, 3000));

        // While paused, a stale origin is planted and the same time is advanced; the count stays
        // at 2, so no fetch runs in the background.
        main.pause();
        URLBuilder.getInstance().setStorageOrigin("http://stale.example/");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(601));
        Device.run(300);
        assertEquals(2, requests(origin));
        // Resuming fetches again and replaces the stale origin.
        main.resume();
        assertTrue(Device.waitFor(() -> !"http://stale.example/".equals(URLBuilder.getInstance().getStorage()), 3000));

        // A download comes from the origin storage.
        Intent song = new Intent(app, DetailActivity.class)
                .putExtra("KeyRingtone", Ringtone.newRingtone("114", "Ocean Breeze", "kpop/song-14.mp3").toString());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, song).setup().get();
        detail.findViewById(R.id.text_download).performClick();
        assertTrue(Device.waitFor(detail::isFinishing, 10000));
        // The file is fetched from the stub's origin storage plus "ringstorage/" and the
        // ringtone's path, and the only new origin fetch is the one from resuming.
        assertEquals(1, requests("GET http://origin-storage.example/ringstorage/kpop/song-14.mp3"));
        assertEquals(3, requests(origin));

        // Once the main activity has finished, advancing past the period brings no further fetch.
        main.get().finish();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(601));
        Device.run(300);
        assertEquals(3, requests(origin));
    }
}
