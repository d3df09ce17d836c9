/*
 * Shows one ringtone passed as JSON in the launching intent, plays it through the shared
 * RingtonePlayer with a seek bar driven by a runnable posted to a Handler, and lets the user apply
 * it as call, contact, notification or alarm sound, or download it. Each action view is tagged
 * with a SET_TYPE, and its tap ends in postRequestPermission, which calls setRingtone. A local
 * ringtone is inserted into the media store at once; otherwise an AsyncTask copies the file while
 * a polling thread waits for the result in a volatile field. Permission and contact-pick results
 * come back through onResume, onRequestPermissionsResult, onActivityResult and a broadcast
 * receiver, all sharing currentActionType and isRequestSetRingtone.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorrorix.kpop.ringtones.ads.InterstitialManager;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;
import com.dorrorix.kpop.ringtones.fragment.ListFragment;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.model.SET_TYPE;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class DetailActivity extends BaseAdsActivity {
    /**
     * Intent extra key holding the ringtone JSON that afterOnCreate turns back into a Ringtone
     * with Gson.
     */
    public static final String keyRingtone = "KeyRingtone";

    /**
     * Contact picked in the contact picker, read by setRingtone(Uri, SET_TYPE) for
     * CONTACT_RINGTONE; being static, it is shared by every instance of this activity.
     */
    private static Uri contactUri;
    /**
     * Cleared by SetRingtoneTask when fetching the uri fails, which ends the polling loop in
     * setRingtone(Ringtone, SET_TYPE); it is set back to true before each new task starts.
     */
    private static volatile boolean status = true;

    /**
     * Maps both the icon id and the text id of each action to its SET_TYPE; registerAction stores
     * the value as the view tag, which the shared setRingtone click listener reads back.
     */
    private static final SparseArray<SET_TYPE> allAction = new SparseArray<SET_TYPE>() {{
        put(R.id.icon_set_call, SET_TYPE.RINGTONE);
        put(R.id.text_set_call, SET_TYPE.RINGTONE);
        put(R.id.icon_set_contact, SET_TYPE.CONTACT_RINGTONE);
        put(R.id.text_set_contact, SET_TYPE.CONTACT_RINGTONE);
        put(R.id.icon_set_sms, SET_TYPE.NOTIFICATION);
        put(R.id.text_set_sms, SET_TYPE.NOTIFICATION);
        put(R.id.icon_set_alarm, SET_TYPE.ALARM);
        put(R.id.text_set_alarm, SET_TYPE.ALARM);
    }};

    /**
     * Numeric ids already reported to the download callback URL. It is static, so each id is
     * reported at most once while the process lives, and copy-on-write because the polling threads
     * read and add to it.
     */
    private static List<Integer> downloadedIds = new CopyOnWriteArrayList<>();
    private CloseActionReceiver closeReceiver;
    private RingtonePlayer ringtonePlayer;
    private SetRingtoneTask setRingtoneTask;

    private Ringtone ringtone;

    // handler for seekbar
    private Handler threadHandler = new Handler();
    private UpdateSeekBarThread seekBarThread;
    private TextView maxTime;
    private TextView currentTime;
    private SeekBar seekBar;
    private TextView nameRingtone;
    private ImageView imgPlay;
    private TextView waitText;

    /**
     * Written by SetRingtoneTask on its background thread and read by the polling thread, hence
     * volatile; null means no uri has arrived yet.
     */
    private volatile Uri ringUri = null;
    /**
     * Action waiting for a permission grant or a contact pick; null means nothing is pending, and
     * each path clears it once the action is started.
     */
    private SET_TYPE currentActionType;
    /**
     * Set on every action tap and cleared in postRequestPermission; onResume only continues a set
     * request while this is true.
     */
    private boolean isRequestSetRingtone = false;
    /**
     * True once the contact picker has been started for the current request, so onResume and the
     * permission callback do not open a second picker.
     */
    private boolean isOpenContact = false;
    /**
     * Set just before an interstitial is shown; the close broadcast from MainApplication only
     * finishes the activity when this is true.
     */
    private boolean isFinish;

    /**
     * Parses the ringtone id as an int; any parse failure, including a null id, yields 0. For
     * example "123" gives 123 and "abc" gives 0.
     */
    private static Integer getIntegerRingId(final String ringtoneId) {
        try {
            return Integer.valueOf(ringtoneId);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void afterOnCreate(final Bundle savedInstanceState) {
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_detail);
        keepScreenOn();

        // read the ringtone passed in the intent
        String ringtoneJson = getIntent().getStringExtra(keyRingtone);
        // Gson returns null for a null JSON string, so a missing extra leaves ringtone null and
        // initRingtone falls back to the first offline entry.
        ringtone = new Gson().fromJson(ringtoneJson, Ringtone.class);

        ringtonePlayer = RingtonePlayer.getInstance();

        // All view setup sits in one try, so an exception at any step skips the remaining setup
        // and is only logged.
        try {
            findViewById(R.id.back_step).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            imgPlay = findViewById(R.id.icon_playing_status);
            imgPlay.setOnClickListener(playRingtone);
            imgPlay.setTag("bigIcon");

            waitProgressBar = findViewById(R.id.progress_bar_waiting);
            hideWaitProgressBar();

            waitText = findViewById(R.id.text_set_online);
            waitText.setVisibility(View.GONE);

            nameRingtone = findViewById(R.id.text_name);
            nameRingtone.setTypeface(getFontHelveBold());

            maxTime = findViewById(R.id.maxTime);
            currentTime = findViewById(R.id.currentTime);
            seekBar = findViewById(R.id.seekBar);
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setClickable(false);

            RelativeLayout detailAction = findViewById(R.id.layout_detail_action);
            // Wires all eight icon and text views of the four set actions from the allAction map.
            registerAction(detailAction);

            detailAction = findViewById(R.id.layout_Download);
            // The download action lives in its own layout and is wired separately with the
            // DOWNLOAD type.
            registerAction(detailAction, R.id.text_download, SET_TYPE.DOWNLOAD, getFontHelve());

            // Runs before the name is set, because it can replace a null ringtone with the first
            // offline entry.
            initRingtone();
            nameRingtone.setText(ringtone.getName());
            seekBarThread = new UpdateSeekBarThread();

            // receiver for close and permission broadcasts
            closeReceiver = new CloseActionReceiver();
            // The receiver is unregistered in finish or onDestroy, whichever runs first; the null
            // check there keeps it from being unregistered twice.
            registerReceiver(closeReceiver, new IntentFilter("CloseDetailActivity"));

            // listen on play state
            RingtonePlayer.getInstance().setOnPlayRingStateListener(
                    getClass().getSimpleName(),
                    new RingtonePlayer.OnPlayRingStateListener() {
                        @Override
                        public void onBeforePlay(Ringtone ringtone) {
                            // The wait bar is shown only for online ringtones, which must be
                            // fetched before playback starts; onPlay, onStop and onError hide it
                            // again.
                            if (ringtone != null && ringtone.isOnline()) {
                                showWaitProgressBar();
                            }
                        }

                        @Override
                        public void onPlay(Ringtone ringtone) {
                            hideWaitProgressBar();
                            ringtonePlayer.setChangeView(seekBar, imgPlay);
                            //position for seekBar
                            maxPosition = 0;

                            if (threadHandler != null) {
                                try {
                                    threadHandler.removeCallbacks(seekBarThread);
                                    // Removing earlier postings first keeps a single seek bar loop
                                    // running; the first update comes 300 ms after playback
                                    // starts.
                                    threadHandler.postDelayed(seekBarThread, 300);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onPause(Ringtone ringtone) {
                        }

                        @Override
                        public void onResume(Ringtone ringtone) {
                            ringtonePlayer.setChangeView(seekBar, imgPlay);
                        }

                        @Override
                        public void onStop(Ringtone ringtone) {
                            hideWaitProgressBar();
                        }

                        @Override
                        public void onError(Ringtone ringtone) {
                            hideWaitProgressBar();
                        }
                    });

            // With the isPlay extra the ringtone starts by itself after 1.5 s, by simulating a tap
            // on the play icon; the 500 ms ticks do nothing.
            if (getIntent().getBooleanExtra("isPlay", false)) {
                seekBar.setProgress(0);
                new CountDownTimer(1500L, 500L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        playRingtone.onClick(imgPlay);
                    }
                }.start();
            }

            // Prepares the interstitial ad that onBackPressed and a successful set later show.
            InterstitialManager.getInstance().initInterstitialAd();
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    /**
     * Picks the ringtone to show and hides the download action when the ringtone is already in the
     * downloaded list, a check that relies on Ringtone equality.
     */
    private void initRingtone() {
        if (ringtone == null) {
            List<Ringtone> firstSection = Commons.dataDefaultOffline(getApplicationContext());
            if (firstSection.size() > 0) {
                ringtone = firstSection.get(0);
            }
        }

        if (ringtone != null) {
            if (Commons.dataDownloaded().contains(ringtone)) {
                findViewById(R.id.layout_Download).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_Download).setVisibility(View.VISIBLE);
            }
        }

        imgPlay.setImageResource(R.drawable.icon_ringtone);
    }

    /**
     * Rebinds the seek bar and play icon to the shared player, then, on API 23+, continues a
     * pending set request once the user comes back from the write-settings screen with that
     * permission granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        ringtonePlayer.setChangeView(seekBar, imgPlay);
        Commons.resetPlayCounter();

        // continue a pending set request once write-settings permission is granted (23+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isRequestSetRingtone && currentActionType != null
                && Settings.System.canWrite(this)) {
            if (currentActionType == SET_TYPE.CONTACT_RINGTONE) {
                // A contact request opens the picker only if it has not been opened yet; other
                // actions go straight to postRequestPermission.
                if (!isOpenContact) {
                    if (hasContactPermissions(false, false)) {
                        openContactActivity();
                    }
                }
            } else {
                if (hasPermissions(getApplicationContext())) {
                    postRequestPermission(currentActionType);
                }
            }
        }
    }

    private void openContactActivity() {
        isOpenContact = true;
        // Clear any earlier pick so only the contact returned for PICK_CONTACT is used.
        contactUri = null;
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
    }

    /**
     * Clears the request flag, shows a wait message and bar for online ringtones, and starts
     * setting. currentActionType is cleared afterwards, so later resumes do not repeat the
     * request.
     */
    private void postRequestPermission(SET_TYPE actionType) {
        isRequestSetRingtone = false;
        if (ringtone.isOnline()) {
            String text = getString(R.string.downloading);
            try {
                if (actionType != SET_TYPE.DOWNLOAD) {
                    text = getString(R.string.set_online, actionType.getValueType());
                }
            } catch (Exception e) {
                // If formatting the set_online string throws, the downloading text is formatted
                // with the type value instead.
                text = String.format(text, actionType.getValueType());
            }

            waitText.setText(text);
            waitText.setVisibility(View.VISIBLE);
            showWaitProgressBar();
        }

        setRingtone(ringtone, actionType);
        currentActionType = null;
    }

    @Override
    public void onBackPressed() {
        // When online and interstitials are supported, the ad is shown and isFinish is set, so the
        // close broadcast from MainApplication finishes the activity later; otherwise back works
        // as usual.
        if (InternetChecker.isNetworkConnected(this) && RingtonePreferences.getInstance().isSupportInter()) {
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Releases the task, receiver, seek bar loop and player listener. Every field is nulled after
     * release, so the same steps repeated in onDestroy skip what is already gone.
     */
    @Override
    public void finish() {
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }

        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        if (threadHandler != null && seekBarThread != null) {
            threadHandler.removeCallbacks(seekBarThread);
            // With threadHandler null, onPlay's null check stops any further seek bar posting
            // after finish.
            threadHandler = null;
            seekBarThread = null;
        }

        Commons.resetPlayCounter();
        RingtonePlayer.getInstance().reset();
        // Uses the same simple-name key the listener was registered under in afterOnCreate.
        RingtonePlayer.getInstance().removePlayListener(getClass().getSimpleName());

        super.finish();
    }

    @Override
    public void onDestroy() {
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }

        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        if (threadHandler != null && seekBarThread != null) {
            threadHandler.removeCallbacks(seekBarThread);
            threadHandler = null;
            seekBarThread = null;
        }

        Commons.resetPlayCounter();
        RingtonePlayer.getInstance().reset();
        RingtonePlayer.getInstance().removePlayListener(getClass().getSimpleName());

        super.onDestroy();
    }

    private void registerAction(RelativeLayout layout) {
        final Typeface typeface = getFontHelve();
        for (int i = 0; i < allAction.size(); i++) {
            registerAction(layout, allAction.keyAt(i), allAction.valueAt(i), typeface);
        }
    }

    /**
     * Looks the view up inside the given layout and tags it with its SET_TYPE, so one click
     * listener serves every action.
     */
    private void registerAction(RelativeLayout layout, int action, SET_TYPE type, Typeface typeface) {
        View view = layout.findViewById(action);
        view.setTag(type);
        view.setOnClickListener(setRingtone);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    /**
     * Copies the ringtone file with Commons.copyRing and returns a media-store uri for it. For
     * DOWNLOAD it only marks the ringtone as local with the file path and returns null; for other
     * types it replaces any media row with the same path. Any failure returns null after logging
     * and recording an event.
     */
    private Uri getRingtoneUri(final Ringtone ringtone, SET_TYPE actionType) {
        if (ringtone == null) return null;

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");

            // Each SET_TYPE adds a boolean column named by getType(), true only for the requested
            // type; for ALARM, only the alarm column is true.
            for (SET_TYPE type : SET_TYPE.values()) {
                values.put(type.getType(), type.getType().equals(actionType.getType()));
            }
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            File file = Commons.copyRing(getApplicationContext(), ringtone, actionType);
            if (file == null) return null;

            if (actionType == SET_TYPE.DOWNLOAD) {
                // After a download the ringtone is no longer online; the polling thread in
                // setRingtone(Ringtone, SET_TYPE) watches for this as its sign that a download has
                // finished.
                ringtone.buildCode();
                ringtone.file(file.getPath()).online(false);
            } else {
                try {
                    values.put(MediaStore.Audio.Media.ARTIST, "ringtone");
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, file.getName());
                    values.put(MediaStore.MediaColumns.SIZE, file.length());

                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                    // delete exist files
                    getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()});

                    if (uri != null) {
                        // The new row's uri is the result that SetRingtoneTask hands to the
                        // polling thread through ringUri.
                        return getContentResolver().insert(uri, values);
                    }
                } catch (Exception e) {
                    Commons.LOG(e, "ContentValues", "Exception");
                    getMainApplication().recordEvent(
                            "SetRingtoneError", "set_" + actionType.getFolder().toLowerCase(), "error_set_uri_" + ringtone.getId(), "1");
                }
            }
        } catch (Exception e) {
            Commons.LOG(e);
            // A SecurityException also shows a permission-denied toast before the failure is
            // recorded.
            if (e instanceof SecurityException) {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            }

            getMainApplication().recordEvent(
                    "SetRingtoneError", "set_" + actionType.getFolder().toLowerCase(), "error_set_uri_" + ringtone.getId(), "1");
        }

        return null;
    }

    /**
     * Applies the uri as the default sound for the type, or writes it to the picked contact's
     * custom ringtone. A DOWNLOAD or a null uri skips straight to the success toast. On failure it
     * shows the error toast and returns without showing the interstitial.
     */
    private void setRingtone(Uri ringUri, SET_TYPE actionType) {
        if (ringUri != null && actionType != SET_TYPE.DOWNLOAD) {
            try {
                if (actionType != SET_TYPE.CONTACT_RINGTONE) {
                    // getMediaType supplies the RingtoneManager type constant matching the action.
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), actionType.getMediaType(), ringUri);
                } else if (contactUri != null) {
                    ContentValues values = new ContentValues(1);
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString());
                    getContentResolver().update(contactUri, values, null, null);
                }
            } catch (Exception e) {
                showToast(actionType.getNok());

                if (e instanceof SecurityException) {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
                getMainApplication().recordEvent(
                        "SetRingtoneError", "set_" + actionType.getFolder().toLowerCase(), "set_ring_error", "1");
                return;
            }
        }

        showToast(actionType.getOk());
        // isFinish is set before the ad is shown, so the later close broadcast ends the activity.
        isFinish = true;
        InterstitialManager.getInstance().showInterstitialAd();
    }

    /**
     * A local ringtone is tried on the calling thread first. If no uri comes back, as always
     * happens for DOWNLOAD, it falls through to the background task plus polling thread used for
     * online ringtones.
     */
    private void setRingtone(Ringtone ringtone, SET_TYPE actionType) {
        if (!ringtone.isOnline()) {
            try {
                Uri ringtoneUri = getRingtoneUri(ringtone, actionType);
                if (ringtoneUri != null) {
                    setRingtone(ringtoneUri, actionType);
                    return;
                }
            } catch (Exception e) {
                Commons.LOG(e, "setRingtone");
            }
        }

        // check connection
        InternetChecker.isNetworkConnected(getApplicationContext(), true);

        // Both are reset before the task starts, so the thread waits only for this task's uri and
        // is not stopped by an earlier failure.
        ringUri = null;
        status = true;
        setRingtoneTask = new SetRingtoneTask(this);
        setRingtoneTask.execute(new ObjectInput(ringtone, actionType));

        // make new Thread for setRingtone
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final Integer ringId = getIntegerRingId(ringtone.getId());

                    // Checks at most 51 times, 300 ms apart, which is about 15 s. It leaves early
                    // once status is cleared, a uri arrives, or a downloaded ringtone turns
                    // offline; a local ringtone being downloaded passes on the first check.
                    for (int i = 0; i <= 50 && status; ++i) {
                        if (ringUri == null && (actionType != SET_TYPE.DOWNLOAD || ringtone.isOnline())) {
                            try {
                                Thread.sleep(300L);
                            } catch (final Exception e) {
                                Commons.LOG(e, "ContentValues", "Thread waiting error: ");
                                break;
                            }
                        } else {
                            // Called from this background thread; showToast posts its toasts to
                            // the UI thread.
                            setRingtone(ringUri, actionType);

                            // report the download to the server
                            if (!downloadedIds.contains(ringId)) {
                                downloadedIds.add(ringId);
                                HttpGetService.getSourceNonCache(
                                        URLBuilder.getInstance().download().callbackWith(ringtone.getId()), false);
                            }
                            break;
                        }
                    }
                } catch (final Exception e) {
                    Commons.LOG(e, "ContentValues", "InterruptedException error: ");
                }
            }
        };

        try {
            thread.start();
        } catch (final Exception e) {
            Commons.LOG(e, "ContentValues", "InterruptedException error: ");
        }
    }

    /**
     * Continues a pending action after a runtime permission dialog; each failure path shows the
     * reject toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // REQUEST_PERMISSION_READ_WRITE is the write-settings flow. A runtime grant is not enough;
        // Settings.System.canWrite must also be true. An empty result is not treated as a denial
        // and falls through to that check.
        if (requestCode == REQUEST_PERMISSION_READ_WRITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            } else if (currentActionType != null && Settings.System.canWrite(this)) {
                // 23+
                postRequestPermission(currentActionType);
            } else {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        } else if (requestCode == REQUEST_CONTACT_PERMISSION_CODE) {
            // This is the contact permission; isOpenContact prevents a second picker.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            } else if (!isOpenContact && currentActionType != null && hasContactPermissions(false)) {
                openContactActivity();
            } else {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * handle contact
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PICK_CONTACT is the picker started by openContactActivity; cancelled picks are ignored.
        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            // Contact permission is checked again before the picked contact is written.
            if (!hasContactPermissions(false)) {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                return;
            }
            prepareToSetContactRingtone(data);
        }
    }

    /**
     * Stores the picked contact in the static contactUri that setRingtone(Uri, SET_TYPE) writes
     * to, then starts setting; it always returns true.
     */
    private boolean prepareToSetContactRingtone(Intent data) {
        try {
            contactUri = data.getData();
            // currentActionType is cleared right after, so a repeated result does nothing.
            if (contactUri != null && currentActionType != null) {
                setRingtone(ringtone, currentActionType);
                currentActionType = null;
            }
        } catch (Exception e) {
            Commons.LOG(e, "Set Ringtone for Contact error");
        }

        return true;
    }

    /**
     * Compares the player's current id with this ringtone's parsed id: a different id starts
     * playback with the wait bar, and the same id toggles pause and resume on the rebound views.
     */
    private View.OnClickListener playRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ringtone != null) {
                int idRing = getIntegerRingId(ringtone.getId());
                try {
                    if (ringtonePlayer.getCurrentRingId() != idRing) {
                        showWaitProgressBar();
                        ringtonePlayer.play(ringtone, DetailActivity.this, seekBar, imgPlay);
                    } else {
                        ringtonePlayer.setChangeView(seekBar, imgPlay);
                        ringtonePlayer.pauseResume();
                    }
                } catch (Exception e) {
                    Commons.LOG(e, "Ringtones", "error item click at ringtone:" + idRing);
                }
            }
        }
    };

    /**
     * Reads the SET_TYPE tag (RINGTONE when absent), records the tap, and refuses online ringtones
     * when offline. It then stops playback and sends DOWNLOAD straight on, opens the picker for a
     * contact ringtone, and for other types waits when showPermissionConfirm returns true.
     */
    private View.OnClickListener setRingtone = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SET_TYPE actionType = (SET_TYPE) view.getTag();
            actionType = (actionType == null) ? SET_TYPE.RINGTONE : actionType;

            MainApplication application = (MainApplication) getApplication();
            if (ringtone == null) {
                application.recordEvent("SetRingtoneError", "error_ring_null", "1");
                return;
            }

            application.recordEvent(actionType.shortName(), actionType.shortName(), "1");

            // check internet
            if (ringtone.isOnline() && !InternetChecker.isNetworkConnected(getApplicationContext())) {
                showToast(R.string.internet_disconnected);
                return;
            }

            // stop playback before setting
            RingtonePlayer.getInstance().reset();

            isRequestSetRingtone = true;
            currentActionType = actionType;

            if (currentActionType == SET_TYPE.DOWNLOAD) {
                // Cleared before postRequestPermission, so onResume never repeats a download.
                currentActionType = null;
                postRequestPermission(actionType);
            } else if (currentActionType == SET_TYPE.CONTACT_RINGTONE) {
                isOpenContact = false;
                if (hasContactPermissions(true)) {
                    openContactActivity();
                }
            } else if (!showPermissionConfirm()) {
                // No confirmation was needed, so the pending type is cleared and setting begins at
                // once.
                currentActionType = null;
                postRequestPermission(actionType);
            }
        }
    };

    /**
     * input for SetRingtoneTask
     */
    private class ObjectInput {
        public Ringtone ringtone;
        public SET_TYPE actionType;

        public ObjectInput(Ringtone ringtone, SET_TYPE actionType) {
            this.ringtone = ringtone;
            this.actionType = actionType;
        }
    }

    /**
     * Holds the activity only weakly. doInBackground writes ringUri, which the polling thread
     * picks up; onPostExecute, on the main thread, stores a finished download in preferences,
     * broadcasts a list refresh and hides the wait UI.
     */
    private static class SetRingtoneTask extends AsyncTask<ObjectInput, Integer, Ringtone> {
        private WeakReference<DetailActivity> weakReference;
        private SET_TYPE actionType;

        private SetRingtoneTask(DetailActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public Ringtone doInBackground(ObjectInput... inputs) {
            final DetailActivity activity = weakReference.get();
            if (activity == null || activity.getApplicationContext() == null) {
                // The activity is gone, so the task cancels itself and does nothing.
                cancel(true);
                return null;
            }

            ObjectInput input = inputs[0];
            actionType = input.actionType;

            Ringtone ringtone = input.ringtone;
            try {
                activity.ringUri = activity.getRingtoneUri(ringtone, input.actionType);
                // A download gives no uri; only the copied file tells that it worked.
                if (actionType == SET_TYPE.DOWNLOAD && TextUtils.isEmpty(ringtone.getFile()))
                    throw new IOException("Download failed: " + ringtone.getId());
                return ringtone;
            } catch (Exception e) {
                Commons.LOG(e);
                // Clearing the shared status ends the polling loop without setting anything.
                status = false;

                String ringId = ringtone == null ? "none" : ringtone.getId();
                activity.getMainApplication().recordEvent(
                        "SetRingtoneError", "set_" + actionType.getFolder().toLowerCase(), "error_get_uri_" + ringId, "1");
                return null;
            }
        }

        @Override
        public void onPostExecute(Ringtone ringtone) {
            final DetailActivity activity = weakReference.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return;
            }

            try {
                //cache ring to SharePreferences for downloaded
                if (actionType == SET_TYPE.DOWNLOAD && status) {
                    RingtonePreferences ringtonePreferences = RingtonePreferences.getInstance();
                    Set<String> strings = ringtonePreferences.getStringSet("cached_data_down");
                    // The cached entry is an offline clone indexed one past the set size; with 3
                    // cached entries the new one gets index 4.
                    strings.add(ringtone.clone().online(false).setIndex(strings.size() + 1).toString());
                    ringtonePreferences.putStringSet("cached_data_down", strings);

                    //refresh layout for downloaded
                    Commons.downloadRingtones = null;
                    Intent intent = new Intent("UpdateListView");

                    ArrayList<String> ar = new ArrayList<>();
                    ar.add(ListFragment.class.getSimpleName());
                    intent.putStringArrayListExtra("keyNotGetBroadCast", ar);
                    activity.sendBroadcast(intent);
                }

                // Runs after both success and failure, so the wait message and bar always close
                // when the activity still exists.
                activity.waitText.setVisibility(View.GONE);
                activity.hideWaitProgressBar();
            } catch (Exception e) {
                Commons.LOG(e, "onPostExecute");
            }
        }
    }

    /**
     * Dispatches on the SendFrom extra. MainApplication finishes the activity only when isFinish
     * is set; an approved Dialog starts the permission check; an approved contact-confirm dialog
     * with a pending contact action asks for contact permission; a missing or unknown sender
     * changes nothing.
     */
    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("SendFrom");
            if (from != null && from.equalsIgnoreCase("MainApplication")) {
                if (isFinish) {
                    finish();
                }
            } else if (from != null && from.equalsIgnoreCase("Dialog")) {
                if (intent.getBooleanExtra("isApproved", false)) {
                    checkPermission();
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            } else {
                if (DialogContactPermissionConfirm.class.getSimpleName().equalsIgnoreCase(from)) {
                    if (intent.getBooleanExtra("isApproved", false) && currentActionType == SET_TYPE.CONTACT_RINGTONE) {
                        checkPermission(REQUEST_CONTACT_PERMISSION_CODE);
                    } else {
                        showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Short toast; like the long form, it is safe to call from background threads.
     */
    private void showToast(final int message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    // make toast
    private void showToast(final int message, final int duration) {
        // Posted to the UI thread because the polling thread and the AsyncTask also show toasts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), message, duration).show();
                } catch (Exception e) {
                    Commons.LOG(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * Track duration in ms cached by UpdateSeekBarThread; 0 means it must be read again, and
     * onPlay resets it for each new track.
     */
    private int maxPosition = 0;

    // thread for seekBar

    private class UpdateSeekBarThread implements Runnable {

        @Override
        public void run() {
            if (maxPosition == 0) {
                maxPosition = ringtonePlayer.getDuration();
                maxTime.setText(millisecondsToString(maxPosition));
            }

            int startTime = ringtonePlayer.getOriginCurrentPosition();
            if (startTime > 0) {
                startTime = startTime + 1000;
                currentTime.setText(millisecondsToString(startTime));
                // reset once playback reaches the end
                if (startTime >= ringtonePlayer.getDuration()) {
                    ringtonePlayer.reset();
                    currentTime.setText(R.string.empty_time);
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setProgress(0);
                }
                // Reposting continues after a reset; the loop ends on the first run whose position
                // is not above 0.
                threadHandler.postDelayed(this, 10);
            }
        }
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds, with minutes uncapped; 65,000 gives
     * "1:05" and 605,000 gives "10:05".
     */
    private String millisecondsToString(long timeInMillis) {
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis) % 60;
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
