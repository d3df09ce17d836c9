/*
 * Splash screen that, once resumed, waits one second on a countdown timer and then hands off to
 * MainActivity. onCreate turns a deep-link URI into a search key. The overridden finish is the
 * exit path for both the timer and any other caller: it cancels the timer, starts MainActivity
 * with that key and closes the splash.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.dorrorix.kpop.ringtones.common.Commons;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends Activity {
    private MyCountDownTimer countDownTimer;
    /**
     * Empty means no search; openMainActivity forwards it as "onSearchKey" only when it is
     * non-empty.
     */
    private String keySearch = "";

    public void doWaitingToFinish() {
        // The timer is created once, so a later onResume does not restart the wait. The 200 ms
        // ticks do nothing, and only onFinish matters.
        if (countDownTimer == null) {
            countDownTimer = new MyCountDownTimer(1000, 200);
            countDownTimer.start();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_slash);
        boolean isReStart = false;
        Intent intent = getIntent();
        // A "restart" extra of "true" shows the error toast and keeps this launch out of
        // recordScreen.
        if ("true".equals(intent.getStringExtra("restart"))) {
            Toast.makeText(this, "Sorry, the application has unknown error.\nIt needs to restart...", Toast.LENGTH_LONG).show();
            isReStart = true;
        }
        if (intent != null && intent.getData() != null) {
            String intentData = String.valueOf(intent.getData());
            List<String> listKey = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");
            // The first key in list order that occurs past position 0 wins, even if another key
            // appears earlier in the URI. The two top keys map to fixed words, and for the others
            // the rest of the URI becomes a phrase. For example, ".../bai-hat/my-love_song.html"
            // gives "my love song".
            for (String key : listKey) {
                int index = intentData.indexOf(key);
                if (index > 0) {
                    if (key.equals("/top-news")) {
                        keySearch = "topnew";
                        break;
                    } else if (key.equals("/top-downloads")) {
                        keySearch = "topdown";
                        break;
                    } else {
                        keySearch = intentData.substring(index + key.length());
                        keySearch = keySearch.replace(".html", "").replace("_", " ").replace("-", " ")
                                .replace("%20", " ").replace("+", " ").replace(".", " ");
                        // Collapses runs of spaces left by the replacements, so "a--b" becomes "a
                        // b" and then "a b".
                        while (keySearch.contains("  ")) {
                            keySearch = keySearch.replace("  ", " ");
                        }
                        break;
                    }
                }
            }
        }
        if (!isReStart) ((MainApplication) getApplication()).recordScreen(getClass().getSimpleName());
        getMainApplication().setActiveActivity(true);
        Commons.loadFirebaseRemoteConfig(this);
    }


    private void openMainActivity() {
        try {
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If building the animation or starting the activity throws, the catch starts
            // MainActivity without animation and with flags that clear the existing task.
            Bundle bundle = ActivityOptions
                    .makeCustomAnimation(
                            getApplicationContext(),
                            R.anim.show_main_activity,
                            R.anim.hide_start_activity)
                    .toBundle();

            if (!TextUtils.isEmpty(keySearch)) {
                mainIntent.putExtra("onSearchKey", keySearch);
            }
            startActivity(mainIntent, bundle);
        } catch (Exception e) {
            Commons.LOG(e);
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (!TextUtils.isEmpty(keySearch)) {
                mainIntent.putExtra("onSearchKey", keySearch);
            }
            startActivity(mainIntent);
        }
    }

    public MainApplication getMainApplication() {
        MainApplication application = (MainApplication) getApplication();
        // Falls back to the static application instance when getApplication returns null.
        if (application == null) application = MainApplication.getInstance();
        return application;
    }

    @Override
    protected void onResume() {
        doWaitingToFinish();
        super.onResume();
    }

    @Override
    public void finish() {
        // Cancelling first stops a pending onFinish from calling finish again and opening
        // MainActivity a second time.
        if (countDownTimer != null) countDownTimer.cancel();
        openMainActivity();
        super.finish();
    }

    /**
     * A splash destroyed before its second is up, as on rotation, must not open MainActivity too.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Calls the overridden finish, which performs the hand-off to MainActivity.
            StartActivity.this.finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
