/*
 * Base activity that locks the screen to portrait, lets a subclass build itself in afterOnCreate
 * and then loads remote config through Commons. Resume and pause are forwarded to IronSource and
 * to the GetOriginStorageManager singleton, and the application's active flag is set on resume and
 * cleared in finish. The permission helpers differ: checkPermission launches runtime requests and
 * the write-settings screen, hasPermissions and hasContactPermissions only check (the latter can
 * open a confirm dialog), and showPermissionConfirm opens DialogPermissionConfirm. It also offers
 * fragment navigation into R.id.container, font loading and a preference-gated keep-screen-on
 * flag.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.ironsource.mediationsdk.IronSource;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.service.GetOriginStorageManager;

import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECEIVE_BOOT_COMPLETED;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Stays null unless a subclass assigns it; showWaitProgressBar and hideWaitProgressBar do
     * nothing while it is null.
     */
    protected View waitProgressBar;

    // Permission ID
    protected final int REQUEST_PERMISSION_ALL = 0;
    /**
     * checkPermission sends the storage request under this code whether it was called with this
     * code or with REQUEST_PERMISSION_ALL.
     */
    protected final int REQUEST_PERMISSION_READ_WRITE = 111;
    /**
     * requestWriteSetting passes this to startActivityForResult, so the system write-settings
     * screen returns its result under this code.
     */
    protected final int REQUEST_PERMISSION_WRITE_SETTING = 222;
    protected final int REQUEST_CONTACT_PERMISSION_CODE = 102;
    protected final int PICK_CONTACT = 103;

    // REQUEST PERMISSION
    protected final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE,
    READ_EXTERNAL_STORAGE, MODIFY_AUDIO_SETTINGS, RECEIVE_BOOT_COMPLETED};
    /**
     * Also includes the two storage permissions, so a contact check fails when storage access is
     * missing.
     */
    protected final String[] SET_RING_CONTACT_PERMISSIONS = {READ_CONTACTS, WRITE_CONTACTS, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed before afterOnCreate, so the subclass builds its views already in
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        afterOnCreate(savedInstanceState);
        Commons.loadFirebaseRemoteConfig(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        // Only finish clears this flag; onPause leaves it set.
        getMainApplication().setActiveActivity(true);
        // Paired with pauseProcess in onPause, so the storage manager works only while an activity
        // of this type is in front.
        GetOriginStorageManager.getInstance().resumeProcess();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
        GetOriginStorageManager.getInstance().pauseProcess();
    }

    @Override
    public void finish() {
        getMainApplication().setActiveActivity(false);
        super.finish();
    }

    public void showWaitProgressBar() {
        if (this.waitProgressBar != null) {
            this.waitProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideWaitProgressBar() {
        if (this.waitProgressBar != null) {
            this.waitProgressBar.setVisibility(View.GONE);
        }
    }

    public MainApplication getMainApplication() {
        // Falls back to the static instance when getApplication returns null.
        MainApplication application = (MainApplication) getApplication();
        if (application == null) {
            return MainApplication.getInstance();
        }
        return application;
    }

    /**
     * Creates the fragment by reflection, so it needs a public no-argument constructor; any
     * failure is logged and swallowed, and then no navigation happens.
     */
    public void startFragment(Class<? extends Fragment> cls,
                              Bundle param) {
        try {
            Fragment fr = cls.newInstance();
            if (param != null) {
                fr.setArguments(param);
            }
            FragmentTransaction fr1 = getSupportFragmentManager().beginTransaction();
            fr1.replace(R.id.container, fr);
            // The back-stack entry is named by the fragment's canonical class name, so it can be
            // popped by that name.
            fr1.addToBackStack(cls.getCanonicalName());
            fr1.commit();
        } catch (Exception e) {
            Commons.LOG(e, "Exception");
        }
    }

    /**
     * call from {@link BaseActivity#onCreate}
     *
     * @param savedInstanceState
     */
    protected abstract void afterOnCreate(Bundle savedInstanceState);

    /**
     * Each call builds a new Typeface from the asset; nothing is cached.
     */
    public Typeface getFontHelveBold() {
        return Typeface
                .createFromAsset(getBaseContext().getAssets(),
                        "fonts/UTM_HelveBold_1.ttf");
    }

    public Typeface getFontHelve() {
        return Typeface
                .createFromAsset(getBaseContext().getAssets(),
                        "fonts/UTM_Helve_1.ttf");
    }

    protected boolean checkPermission() {
        return checkPermission(REQUEST_PERMISSION_ALL);
    }

    /**
     * Returns true only when nothing had to be requested. Example on API 23+: called with
     * REQUEST_PERMISSION_ALL while storage is denied and write-settings is off, it requests
     * PERMISSIONS under 111, then opens the settings screen and returns false. On API 22 or lower
     * it returns true without checking.
     */
    public boolean checkPermission(int requestCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean isRequested = false;
            // Equivalent to requestCode being REQUEST_PERMISSION_READ_WRITE or
            // REQUEST_PERMISSION_ALL.
            if (!(requestCode != REQUEST_PERMISSION_READ_WRITE &&
                    requestCode != REQUEST_PERMISSION_ALL) && !hasPermissions(this)) {
                isRequested = true;
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION_READ_WRITE);
            } else if (requestCode == REQUEST_CONTACT_PERMISSION_CODE && !hasContactPermissions(false, false)){
                isRequested = true;
                ActivityCompat.requestPermissions(
                        this, SET_RING_CONTACT_PERMISSIONS, REQUEST_CONTACT_PERMISSION_CODE);
            }

            // Independent of the branch above, so a single call can both send a runtime request
            // and open the write-settings screen.
            if (requestCode == REQUEST_PERMISSION_ALL || requestCode == REQUEST_PERMISSION_WRITE_SETTING
                    || requestCode == REQUEST_CONTACT_PERMISSION_CODE) {
                if (!Settings.System.canWrite(this)) {
                    isRequested = true;
                    requestWriteSetting();
                }
            }
            return !isRequested;
        }
        return true;
    }

    protected boolean hasPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS);
    }

    /**
     * Returns true below API 23 or when context is null. A denied MODIFY_AUDIO_SETTINGS is
     * ignored: with only that permission denied, PERMISSIONS still passes.
     */
    protected boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (!permission.equals(MODIFY_AUDIO_SETTINGS)) // else ignore it
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Includes the write-settings check.
     */
    protected boolean hasContactPermissions(boolean isShowPopupConfirm) {
        return hasContactPermissions(isShowPopupConfirm, true);
    }

    protected boolean hasContactPermissions(boolean isShowPopupConfirm, boolean requestWriteSetting) {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = hasPermissions(this, SET_RING_CONTACT_PERMISSIONS);
            // Write-settings access is tested only once the runtime permissions pass, and only
            // when asked for.
            if (result && requestWriteSetting) {
                result = Settings.System.canWrite(this);
            }

            if (isShowPopupConfirm && !result) {
                // Go to DialogContactPermissionConfirm
                Intent intent = new Intent(this, DialogContactPermissionConfirm.class);
                startActivity(intent);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The package: URI opens this app's own entry on the system write-settings screen; any
     * exception is logged and no screen is opened.
     */
    protected void requestWriteSetting() {
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:"
                    + getApplicationContext().getPackageName()));
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTING);
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    /**
     * Show dialog confirm
     */
    protected boolean showPermissionConfirm() {
        boolean showConfirm = false;
        // Same API 23+ gate as checkPermission, which also covers Settings.System.canWrite.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            // Either a missing write-settings grant or a denied storage permission is enough to
            // show the dialog.
            if (!Settings.System.canWrite(this) || !hasPermissions(this)) {
                showConfirm = true;
            }

            if (showConfirm) {
                // Go to DialogPermissionConfirm
                Intent intent = new Intent(this, DialogPermissionConfirm.class);
                startActivity(intent);
            }
        }
        return showConfirm;
    }

    /**
     * keep device screen on.
     */
    public void keepScreenOn() {
        if (RingtonePreferences.getInstance().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Turn off keep device screen on.
     */
    public void clearScreenOn() {
        // Clearing depends on the preference as read at this call, not as it was when keepScreenOn
        // ran.
        if (RingtonePreferences.getInstance().isKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
