/*
 * Fakes a launcher that accepts badge-count broadcasts, then triggers notification checks: through
 * the scheduled job service, through AlarmNotification.notifyNext directly, or through the older
 * started service. posts() identifies each posted notification by the id newly added to the
 * "LastSentNotify" preference set. posted() maps that id back to the Notification through the
 * "idLastSent" extra of its content intent. lastBadge() reads the latest badge count that was
 * broadcast.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.service.AlarmNotification;
import com.dorrorix.kpop.ringtones.service.NotificationJobService;
import com.dorrorix.kpop.ringtones.service.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications from the notify server (else the bundled ones) and opening the app from
 * them.
 */
@RunWith(StubServerRunner.class)
public class NotificationsTest {
    /**
     * Broadcast action for badge counts; setUp makes an activity resolve for it, and lastBadge
     * reads "badge_count" from the latest broadcast with this action.
     */
    private static final String BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    @Before
    public void setUp() {
        assertTrue(Device.waitForConfig());
        StubServer.reset();
        // The launcher takes badge counts.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "Badges";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        StubServer.reset();
        RingtonePreferences.getInstance().setCountry("OT");
    }

    /** The id of the notification the check posts; null when it posts none. */
    private static String posts(Runnable check) {
        // Compares the sent-id set before and after the check; when the check added several ids,
        // only one of them is returned.
        Set<String> before = RingtonePreferences.getInstance().getStringSet("LastSentNotify");
        check.run();
        Set<String> after = RingtonePreferences.getInstance().getStringSet("LastSentNotify");
        after.removeAll(before);
        return after.isEmpty() ? null : after.iterator().next();
    }

    /** Runs the scheduled job as the system would; returns what it posted. */
    private Notification runJob() {
        // onStartJob must return true, meaning the work goes on after the call returns; the wait
        // then holds until the service reports the job finished, and exactly one new notification
        // must be showing.
        int before = shadowOf(manager).size();
        String id = posts(() -> {
            NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
            assertTrue(service.onStartJob(null));
            assertTrue(Device.waitFor(() -> shadowOf(service).getIsJobFinished(), 5000));
        });
        assertEquals(before + 1, shadowOf(manager).size());
        return posted(id);
    }

    private Notification posted(String id) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Matches on the content intent's "idLastSent" extra; id must not be null, since
            // id.equals would throw, and a null return means no showing notification carries it.
            if (id.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("idLastSent"))) return n;
        }
        return null;
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans backwards so that the latest badge broadcast wins; for counts sent as 1 and then 0
        // it returns 0, and it returns -1 when none were sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    @Test
    public void newUserGetsANotificationOnceAndOpeningItSearchesItsKey() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent opens StartActivity, which after its delay has started MainActivity;
        // that recorded intent is then used to build the home screen.
        Robolectric.buildActivity(StartActivity.class, launch).setup();
        Device.run(1200);
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Device.run(300);
        // Opening the app schedules job 0 for the job service with a first delay of 120000 ms.
        assertEquals(NotificationJobService.class.getName(), jobs.getPendingJob(0).getService().getClassName());
        assertEquals(120000, jobs.getPendingJob(0).getMinLatencyMillis());

        Notification notification = runJob();
        assertEquals(MainApplication.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("New love songs", shadowOf(notification).getContentTitle());
        assertEquals(1, lastBadge());
        // The first request to the notify server carries the stored first and last open times and
        // an empty sentid, because nothing has been sent yet.
        Map<String, String> asked = StubServer.receivedParams("notifies").get(0);
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        assertEquals(String.valueOf(preferences.getLong("FirstOpenTime", 0)), asked.get("firstopen"));
        assertEquals(String.valueOf(preferences.getLong("LastOpenTime", 0)), asked.get("lastopen"));
        assertEquals("", asked.get("sentid"));
        // The next check comes after the config's await_send.
        assertEquals(60000, jobs.getPendingJob(0).getMinLatencyMillis());

        // The user taps it: the app opens on the search page with the key searched.
        notification.contentIntent.send();
        // Tapping builds MainActivity from the intent the notification started; it lands on pager
        // page 3 with the key in the search box, and the badge goes back to 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView results = main.findViewById(R.id.listsearch_ringtone);
        assertTrue(Device.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 4, 5000));
        assertEquals("Love Signal", ((Ringtone) results.getAdapter().getItem(0)).getName());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("love", ((TextView) main.findViewById(R.id.edt_search)).getText().toString());
        assertEquals(0, lastBadge());

        // The next run brings the next one, never this one again.
        assertEquals("Summer hits", shadowOf(runJob()).getContentTitle());
        // The second request lists "s-1", the id just sent, so the server answers with the next
        // one.
        assertEquals("s-1", StubServer.receivedParams("notifies").get(1).get("sentid"));
    }

    private List<String> check(int times) {
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            // Each notifyNext call must return 60, and the id of whatever it posted is recorded,
            // or null when it posts nothing.
            posted.add(posts(() -> assertEquals(60, AlarmNotification.notifyNext(app))));
        }
        return posted;
    }

    @Test
    public void eachNotificationIsPostedOnceServerFirstThenBundledForTheCountry() {
        AlarmNotification.addSentId("s-1");
        // With "s-1" marked as sent, the server gives "s-2" and "s-3". Then come the bundled lines
        // for the country, KR here: n-kr-1 to 3, then c-kr-1. After that nothing is left, hence
        // the null.
        assertEquals(Arrays.asList("s-2", "s-3", "n-kr-1", "n-kr-2", "n-kr-3", "c-kr-1", null), check(7));
        assertEquals("s-1", StubServer.receivedParams("notifies").get(0).get("sentid"));

        // One that names an app opens it with the app.
        Intent open = shadowOf(posted("s-3").contentIntent).getSavedIntent();
        // An "openApp" extra makes MainActivity start a market details link for that package.
        assertEquals("com.example.musicplayer", open.getStringExtra("openApp"));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.musicplayer", store.getDataString());

        // Without the server, a country with no bundled lines of its own gets the OT ones.
        StubServer.setMode("/rest/notifies", "500");
        RingtonePreferences.getInstance().setCountry("US");
        // The notify endpoint fails with 500 and the country is US, so the bundled OT lines follow
        // in order.
        assertEquals(Arrays.asList("n-ot-1", "n-ot-2"), check(2));

        // Before API 23 a started service makes the same checks.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The started service posts "n-ot-3", the line after the two sent above, so it shares the
        // sent-id set with notifyNext.
        assertTrue(Device.waitFor(() -> RingtonePreferences.getInstance().getStringSet("LastSentNotify").contains("n-ot-3"), 5000));
        service.destroy();
    }
}
