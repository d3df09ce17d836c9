/*
 * Drives the navigation drawer's items the way a user would. select opens the drawer and performs
 * a menu item, and click takes the next started activity, checks that it is the expected dialog
 * and taps one of its buttons. setSounds and sounds write and read the device's default ringtone,
 * notification and alarm URIs, in that order. Each reset test sets sounds before Device.startApp,
 * so they count as the first start's sounds, then replaces them with appRing, so a reset has to
 * change them back.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.Gravity;

import com.dorrorix.kpop.ringtones.ui.DialogConfirm;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServerRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECEIVE_BOOT_COMPLETED;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's items. Reset restores the sounds the device had at the first start.
 */
@RunWith(StubServerRunner.class)
public class DrawerTest {
    /**
     * These are the three permissions the shadow grants; the app's own request, checked below,
     * asks for four, including MODIFY_AUDIO_SETTINGS.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECEIVE_BOOT_COMPLETED};
    /**
     * Each 0 is PackageManager.PERMISSION_GRANTED.
     */
    private static final int[] GRANTED = {0, 0, 0, 0};
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri ring = Uri.parse("content://media/internal/audio/media/11");
    private final Uri notification = Uri.parse("content://media/internal/audio/media/12");
    private final Uri alarm = Uri.parse("content://media/internal/audio/media/13");
    /**
     * Set on all three types after the start, so a reset that worked moves every type away from
     * this URI.
     */
    private final Uri appRing = Uri.parse("content://media/external/audio/media/1");

    @Before
    public void setUp() {
        MainActivity.setIsShowRater(true);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void resetRestoresTheSoundsOfTheFirstStart() {
        // Set before the start so the app sees these as the device's sounds at its first start.
        setSounds(ring, notification, alarm);
        MainActivity main = Device.startApp();
        setSounds(appRing, appRing, appRing);

        select(main, R.id.reset_ringtone);
        click(DialogConfirmResetRingtone.class, R.id.btn_yes);
        // A new user has not granted storage yet: the app asks, the user allows, the system grants.
        click(DialogPermissionConfirm.class, R.id.btn_yes);
        // Yes on the app's own question leads to the system request, which asks for these four
        // permissions in this order.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE,
                "android.permission.MODIFY_AUDIO_SETTINGS", RECEIVE_BOOT_COMPLETED},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The grant is recorded in the shadow before the result is delivered, as the system
        // records a grant before it calls back.
        shadowOf(app).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(111, STORAGE, GRANTED);

        // The expected order matches sounds(): ringtone, notification, alarm.
        assertEquals(Arrays.asList(ring, notification, alarm), sounds());
        assertEquals(main.getString(R.string.reset_ringtone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyVoteAndEmailOpenTheirPages() {
        MainActivity main = Device.startApp();
        Tracker tracker = GoogleAnalytics.getInstance(app).newTracker(R.xml.global_tracker);
        // Counting hits first lets the check below see only the hits the vote item sends.
        int hits = tracker.getHits().size();

        select(main, R.id.privacy_policy);
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://privacy.example/policy/", policy.getDataString());

        select(main, R.id.vote_app);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain", false));
        // "&t", "&ea" and "&el" are the Analytics hit type, event action and event label.
        List<Map<String, String>> sent = tracker.getHits().subList(hits, tracker.getHits().size());
        assertEquals(1, sent.size());
        assertEquals(Arrays.asList("event", "Give5Stars", "LeftMenu"),
                Arrays.asList(sent.get(0).get("&t"), sent.get(0).get("&ea"), sent.get(0).get("&el")));

        select(main, R.id.email);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@ringtones.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void resetRefusedOrDeniedLeavesTheSoundsAlone() {
        setSounds(ring, notification, alarm);
        MainActivity main = Device.startApp();
        setSounds(appRing, appRing, appRing);
        List<Uri> before = sounds();
        // The baseline lets the checks below count only the toasts this test causes.
        int toasts = ShadowToast.shownToastCount();

        // No on the question: nothing happens.
        select(main, R.id.reset_ringtone);
        click(DialogConfirmResetRingtone.class, R.id.btn_no);
        // null shows that No started no further activity, such as a permission dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Deny on the app's permission question, then on the system's: the permission toast.
        select(main, R.id.reset_ringtone);
        click(DialogConfirmResetRingtone.class, R.id.btn_yes);
        click(DialogPermissionConfirm.class, R.id.btn_no);
        // Denying the app's own question gives the toast without asking the system.
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        select(main, R.id.reset_ringtone);
        click(DialogConfirmResetRingtone.class, R.id.btn_yes);
        click(DialogPermissionConfirm.class, R.id.btn_yes);
        // -1 is PackageManager.PERMISSION_DENIED for each permission.
        main.onRequestPermissionsResult(111, STORAGE, new int[]{-1, -1, -1, -1});
        // Two new toasts: one from each denial. No on the reset question added none.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // None of the three paths changed any sound.
        assertEquals(before, sounds());
    }

    @Test
    public void resetWithoutSavedSoundsOrWithAWriteRefused() {
        // The device had no sounds at the first start: reset sets the system defaults.
        MainActivity main = Device.startApp();
        // Granted up front, so after Yes there is no permission dialog and the reset runs at once.
        shadowOf(app).grantPermissions(STORAGE);
        setSounds(appRing, appRing, appRing);
        select(main, R.id.reset_ringtone);
        click(DialogConfirmResetRingtone.class, R.id.btn_yes);
        assertEquals(Arrays.asList(Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_NOTIFICATION_URI,
                Settings.System.DEFAULT_ALARM_ALERT_URI), sounds());
        assertEquals(main.getString(R.string.reset_ringtone_success), ShadowToast.getTextOfLatestToast());

        // The device refuses the notification write with a SecurityException (thrown by an observer
        // that Robolectric calls within the write): the reset stops there, the alarm left alone,
        // with the permission toast.
        setSounds(appRing, appRing, appRing);
        // The observer watches only the notification setting, so the ringtone write before it
        // succeeds and the throw lands inside the notification write.
        app.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.NOTIFICATION_SOUND),
                false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        throw new SecurityException("WRITE_SETTINGS revoked");
                    }
                });
        select(main, R.id.reset_ringtone);
        click(DialogConfirmResetRingtone.class, R.id.btn_yes);
        // The ringtone was reset before the failure and the alarm was never reached; the
        // notification slot is not checked.
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, sounds().get(0));
        assertEquals(appRing, sounds().get(2));
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The drawer is opened first so the item is performed as it would be from an open drawer.
     */
    private static void select(MainActivity main, int itemId) {
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Opens the dialog the app just started and taps one of its buttons. */
    private void click(Class<? extends DialogConfirm> dialog, int buttonId) {
        // Taking the intent removes it from the queue, so the next call sees the next started
        // activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(dialog.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the button exists; the 100 ms run afterwards
        // lets posted work from the click finish.
        Robolectric.buildActivity(dialog, next).setup().get().findViewById(buttonId).performClick();
        Device.run(100);
    }

    private void setSounds(Uri ringtone, Uri notify, Uri alarmAlert) {
        RingtoneManager.setActualDefaultRingtoneUri(app, TYPE_RINGTONE, ringtone);
        RingtoneManager.setActualDefaultRingtoneUri(app, TYPE_NOTIFICATION, notify);
        RingtoneManager.setActualDefaultRingtoneUri(app, TYPE_ALARM, alarmAlert);
    }

    private List<Uri> sounds() {
        return Arrays.asList(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION),
                RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
