/*
 * Sets a ringtone from the detail screen as the phone, contact, SMS or alarm sound, and checks the
 * permission dialogs and requests on the way, plus the failure toasts and analytics event. A
 * successful set shows up in four ways: the detail activity finishes, a toast appears, a
 * MediaStore row is inserted through the app's content resolver, and the matching default sound or
 * contact points at that row. inserted() reads the last insert statement and checks the copied
 * file's folder, name and bytes against the stub server's mp3 resource. The download report is
 * checked through the parameters the stub server received.
 */
package com.dorrorix.kpop.ringtones.play;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.Settings;

import com.dorrorix.kpop.ringtones.*;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static com.dorrorix.kpop.ringtones.play.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.showedToast;

/**
 * The detail screen sets a ringtone as the phone, contact, SMS or alarm sound.
 */
@RunWith(StubServerRunner.class)
public class SetRingtoneTest {
    /**
     * The contact uri the picker returns, with id 7.
     */
    private static final Uri CONTACT = Uri.withAppendedPath(Contacts.CONTENT_URI, "7");

    @Before
    public void setUp() {
        freshDevice();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static List<ShadowContentResolver.InsertStatement> inserts() {
        // Every insert statement recorded on the app's content resolver, in order.
        return shadowOf(app().getContentResolver()).getInsertStatements();
    }

    /** Checks the MediaStore row inserted last (its file's folder/name and bytes, its flag); gives its uri. */
    private static Uri inserted(String file, String mp3, String flag) throws Exception {
        ShadowContentResolver.InsertStatement insert = inserts().get(inserts().size() - 1);
        File copy = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // For example "Ringtones/ring_song-05.mp3": the copy's folder name, a slash, then its file
        // name.
        assertEquals(file, copy.getParentFile().getName() + "/" + copy.getName());
        assertArrayEquals(served(mp3), Files.readAllBytes(copy.toPath()));
        for (String column : new String[]{"is_ringtone", "is_notification", "is_alarm"}) {
            // Only the column named by flag is true; the other two of the three must be false.
            assertEquals(column, column.equals(flag), insert.getContentValues().getAsBoolean(column));
        }
        // The row uri is the insert's uri with the number of inserts so far appended, so after two
        // inserts it ends in /2.
        return ContentUris.withAppendedId(insert.getUri(), inserts().size());
    }

    /**
     * A set counts as done once the detail activity is finishing. It returns false if that does
     * not happen within 10 s.
     */
    private static boolean set(Activity detail, int action) {
        detail.findViewById(action).performClick();
        return Device.waitFor(detail::isFinishing, 10000);
    }

    @Test
    public void setAsPhoneRingtoneFromTheDetailScreen() throws Exception {
        grant(STORAGE);
        MainActivity main = Device.startApp();
        Ringtone ringtone = ringtone(row(main, 0));
        // The file name after the last slash of the url, so "kpop/song-05.mp3" gives
        // "song-05.mp3".
        String mp3 = ringtone.getUrl().substring(ringtone.getUrl().lastIndexOf('/') + 1);
        assertTrue(set(openDetail(row(main, 0)), R.id.icon_set_call));
        assertEquals("Ringtone set", getTextOfLatestToast());
        // The copy goes to the Ringtones folder with a ring_ prefix, and the phone's default
        // ringtone is that inserted row.
        assertEquals(inserted("Ringtones/ring_" + mp3, mp3, "is_ringtone"), getActualDefaultRingtoneUri(app(), TYPE_RINGTONE));
        assertTrue(Device.waitFor(() -> StubServer.receivedParams("download").size() == 1, 10000));
        // One download report reaches the server, carrying the ringtone's id.
        assertEquals(ringtone.getId(), StubServer.receivedParams("download").get(0).get("id"));
    }

    @Test
    public void smsAndAlarmGoToTheirFoldersAndDefaultsAndTheDownloadIsReportedOnce() throws Exception {
        grant(STORAGE);
        // "music" is cut (case-sensitive) before the name is lowercased.
        assertTrue(set(detail("103", "kpop/Hit_musicSong.mp3"), R.id.text_set_sms));
        assertEquals("Notification sound set", getTextOfLatestToast());
        assertEquals(inserted("notifications/ntf_hit_song.mp3", "generic.mp3", "is_notification"),
                getActualDefaultRingtoneUri(app(), TYPE_NOTIFICATION));
        assertTrue(set(detail("103", "kpop/Hit_musicSong.mp3"), R.id.icon_set_alarm));
        assertEquals("Alarm sound set", getTextOfLatestToast());
        assertEquals(inserted("alarms/alm_hit_song.mp3", "generic.mp3", "is_alarm"), getActualDefaultRingtoneUri(app(), TYPE_ALARM));
        // Although the same ringtone was set twice, the server receives only one download report
        // for id 103.
        Device.run(500);
        assertEquals(List.of("103"), StubServer.receivedParams("download").stream().map(p -> p.get("id")).collect(Collectors.toList()));
    }

    @Test
    public void contactPermissionsAreAskedThenThePickedContactGetsTheRingtone() throws Exception {
        grant(STORAGE);
        DetailActivity detail = detail("105", "kpop/song-05.mp3");
        detail.findViewById(R.id.icon_set_contact).performClick();
        // Refusing the contact permission dialog ends with the reject toast and no request.
        answer(DialogContactPermissionConfirm.class, false);
        assertEquals(app().getString(R.string.permission_reject), getTextOfLatestToast());

        // The text label for the contact action opens the same dialog as the icon.
        detail.findViewById(R.id.text_set_contact).performClick();
        answer(DialogContactPermissionConfirm.class, true);
        PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).containsAll(List.of(READ_CONTACTS, WRITE_CONTACTS)));
        // Before the grant, request code 102 reports no permission.
        assertFalse(detail.checkPermission(102));
        grant(READ_CONTACTS, WRITE_CONTACTS);
        // Delivering the granted result for code 102 opens the contacts picker.
        detail.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertTrue(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI).filterEquals(pick));

        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CONTACT));
        assertTrue(Device.waitFor(detail::isFinishing, 10000));
        assertEquals("Ringtone set", getTextOfLatestToast());
        Uri row = inserted("Ringtones/ring_song-05.mp3", "song-05.mp3", "is_ringtone");
        ShadowContentResolver.UpdateStatement update = shadowOf(app().getContentResolver()).getUpdateStatements().get(0);
        assertEquals(CONTACT, update.getUri());
        // The picked contact's custom ringtone is the uri of the row just inserted, and the
        // phone's default ringtone is left unset.
        assertEquals(row.toString(), update.getContentValues().getAsString(Contacts.CUSTOM_RINGTONE));
        assertNull(getActualDefaultRingtoneUri(app(), TYPE_RINGTONE));
    }

    @Test
    public void storageAndWriteSettingsAreAskedAndTheAnswersGoOnOrStop() {
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS, reject = app().getString(R.string.permission_reject);
        // With the write-settings op errored, the app cannot change system settings until it is
        // allowed below.
        shadowOf(appOps).setMode(op, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        // The controller is kept so that the screen can be paused and resumed later, as it would
        // be on return from the settings screen.
        ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class,
                detail("108", "kpop/song-08.mp3").getIntent()).setup();
        DetailActivity detail = screen.get();
        detail.findViewById(R.id.icon_set_sms).performClick();
        answer(DialogPermissionConfirm.class, false);
        assertEquals(reject, getTextOfLatestToast());

        // Allowed: storage is requested and the write-settings screen opens; each refusal stops.
        for (int answer : new int[]{PERMISSION_DENIED, PERMISSION_GRANTED}) {
            detail.findViewById(R.id.text_set_sms).performClick();
            answer(DialogPermissionConfirm.class, true);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
            PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
            assertEquals(111, request.requestCode);
            // Toasts are cleared so that the check below sees a toast from this round.
            ShadowToast.reset();
            // With the write-settings op still errored and storage not granted to the app, both
            // the denied and the granted answer end in the reject toast.
            detail.onRequestPermissionsResult(111, request.requestedPermissions, new int[]{answer});
            Device.run(100);
            assertEquals(reject, getTextOfLatestToast());
        }
        // Back from the write-settings screen with both granted, the request goes on.
        grant(STORAGE);
        shadowOf(appOps).setMode(op, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // On resume, with storage granted and the op allowed, the waiting request goes on and sets
        // the notification sound.
        screen.pause().resume();
        assertTrue(Device.waitFor(detail::isFinishing, 10000));
        assertEquals("Notification sound set", getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirToastsAndRecordTheirEvents() {
        grant(STORAGE);
        grant(READ_CONTACTS, WRITE_CONTACTS);
        DetailActivity detail = detail("112", "kpop/song-12.mp3");
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the set stops at a disconnected toast and nothing is inserted.
        shadowOf(network).setActiveNetworkInfo(null);
        detail.findViewById(R.id.icon_set_call).performClick();
        Device.run(200);
        assertEquals(app().getString(R.string.internet_disconnected), getTextOfLatestToast());
        assertTrue(inserts().isEmpty());

        // The contacts provider refuses the write: error toasts, an error event, the screen stays.
        shadowOf(network).setActiveNetworkInfo(online);
        // Registers Refusing for the contacts authority, so the contact write throws
        // SecurityException.
        ShadowContentResolver.registerProviderInternal(Contacts.CONTENT_URI.getAuthority(), new Refusing());
        detail.findViewById(R.id.icon_set_contact).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(CONTACT));
        // Both the permission-denied and the default-ringtone-error toasts appear, and the screen
        // does not finish.
        assertTrue(Device.waitFor(() -> showedToast(app().getString(R.string.permission_denied)), 10000));
        assertTrue(showedToast(app().getString(R.string.default_ringtone_error)));
        Device.run(500);
        assertFalse(detail.isFinishing());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app()).newTracker(R.xml.global_tracker).getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        // The last tracker hit's screen name (&cd), event action (&ea) and label (&el), joined
        // with spaces.
        assertEquals("SetRingtoneError set_ringtones set_ring_error", hit.get("&cd") + " " + hit.get("&ea") + " " + hit.get("&el"));
    }

    private static void answer(Class<? extends Activity> dialog, boolean yes) {
        // Builds the dialog activity from its most recently started intent and clicks yes or no.
        // It expects the dialog to finish, then runs the device 100 ms so that the answer is
        // handled.
        Activity confirm = Robolectric.buildActivity(dialog, started(dialog)).setup().get();
        confirm.findViewById(yes ? R.id.btn_yes : R.id.btn_no).performClick();
        assertTrue(confirm.isFinishing());
        Device.run(100);
    }

    /** A contacts provider that refuses every write. */
    public static class Refusing extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        /**
         * Insert, delete and update all throw SecurityException. Query returns no cursor.
         */
        public Uri insert(Uri u, ContentValues v) { throw new SecurityException(); }
        public int delete(Uri u, String s, String[] a) { throw new SecurityException(); }
        public int update(Uri u, ContentValues v, String s, String[] a) { throw new SecurityException(); }
    }
}
