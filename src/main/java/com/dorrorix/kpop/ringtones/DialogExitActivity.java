/*
 * Rating prompt shown as a titleless dialog whose five buttons share one listener class, keyed by
 * a string constant. Yes opens the store page through AppRater and records an event, No turns the
 * dialog into a feedback form, Send posts non-blank text on a background thread, and Later and
 * Cancel simply close. Every button except No shows a thanks toast and calls finishAffinity, which
 * also finishes the activities below this one in the task that share its affinity. Whichever way
 * it closes, onDestroy sets MainActivity's rater flag.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.kpop.ringtones.request.HttpGetService;

import org.ringtone.apprater.AppRater;

public class DialogExitActivity extends AppCompatActivity {
    private static final String RATE_YES = "Yes";
    private static final String RATE_NO = "No";
    private static final String RATE_CANCEL = "Cancel";
    private static final String RATE_SEND = "Send";
    private static final String RATE_LATER = "Later";

    private Button btnYes, btnNo, btnLater, btnSend, btnCancel;
    private EditText feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Any restored state is discarded, so the dialog always starts with its initial
            // buttons.
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whichever button closed the dialog.
        MainActivity.setIsShowRater(true);
        super.onDestroy();
    }

    // khoi tao cac bien
    private void initView() {
        feedback = findViewById(R.id.feedbackForm);

        btnNo = findViewById(R.id.btn_rate_no);
        btnNo.setOnClickListener(new MyOnClickListener(RATE_NO));

        btnYes = findViewById(R.id.btn_rate_yes);
        btnYes.setOnClickListener(new MyOnClickListener(RATE_YES));

        btnLater = findViewById(R.id.btn_rate_later);
        btnLater.setOnClickListener(new MyOnClickListener(RATE_LATER));

        btnSend = findViewById(R.id.btn_rate_send);
        btnSend.setOnClickListener(new MyOnClickListener(RATE_SEND));

        btnCancel = findViewById(R.id.btn_rate_cancel);
        btnCancel.setOnClickListener(new MyOnClickListener(RATE_CANCEL));
    }

    // neu an vao "Khong" thi hien thi o edittext cho nguoi dung nhap thong tin
    private void showFeedBack() {
        // hien thi
        btnSend.setVisibility(View.VISIBLE);
        // Swaps the rate buttons for Send and Cancel and reveals the text field, so only the
        // feedback choices remain.
        btnCancel.setVisibility(View.VISIBLE);
        btnLater.setVisibility(View.GONE);
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);
        feedback.setVisibility(View.VISIBLE);

        TextView txtMessageDialog = findViewById(R.id.txtMessageDialog);
        txtMessageDialog.setText(getString(R.string.rate_title));
    }

    /**
     * Mo su kien onClick cho cac button
     */
    private class MyOnClickListener implements View.OnClickListener {
        /**
         * Matched with equals against the RATE_ constants; a key that matches none makes the click
         * do nothing.
         */
        private String keyRate = "";

        public MyOnClickListener(String key) {
            this.keyRate = key;
        }

        @Override
        public void onClick(View v) {
            Activity activity = DialogExitActivity.this;
            // bam vao nut Later -> se thoat ra khoi app
            if (keyRate.equals(RATE_LATER)) {
                // Only Later sets dontshowagain to true; Yes and No set it false, and Send and
                // Cancel leave it unchanged.
                RingtonePreferences.getInstance().putBoolean("dontshowagain", true);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                finishAffinity();

                // bam vao "Yes" -> chuyn toi trang download -> thoat ra khoi app
            } else if (keyRate.equals(RATE_YES)) {
                RingtonePreferences.getInstance().putBoolean("dontshowagain", false);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                AppRater.openById(activity, activity.getPackageName());
                ((MainApplication) activity.getApplication()).recordEvent("ClickRateApp", "ClickRateApp", "1");
                finishAffinity();

                // bam vao "NO" -> khoi tao thong tin cua feedback -> cho phep
                // nguoi dung nhap thong tin vao -> send -> gui thong tin ve
                // server
            } else if (keyRate.equals(RATE_NO)) {
                showFeedBack();
                // No is the only choice that keeps the dialog open.
                RingtonePreferences.getInstance().putBoolean("dontshowagain", false);
            } else if (keyRate.equals(RATE_SEND)) {
                // bam vao send -> gui thong tin feedback ve server
                String stringFeedBack = feedback.getText().toString();
                // Whitespace-only text is not sent, but other text is sent untrimmed; the toast
                // and close happen either way.
                if (!TextUtils.isEmpty(stringFeedBack.trim())) {
                    // The thread-pool executor keeps this from queuing behind other AsyncTasks on
                    // the serial executor. The task is static, so it keeps no reference to the
                    // activity it outlives.
                    new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringFeedBack);
                }
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                finishAffinity();

                // bam vao Cancel -> thoat ra khoi ung dung
            } else if (keyRate.equals(RATE_CANCEL)) {
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                finishAffinity();
            }
        }
    }

    /**
     * Task async gui feedback
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // The result of the request is ignored, and the send is never retried.
            HttpGetService.sendFeedback(params[0]);
            return null;
        }
    }
}
