/*
 * Lets the user ask for a new ringtone or for an update to an existing one. afterOnCreate removes
 * the title and action bar, inflates the form and binds its fields, then sets up ads and records
 * the screen. On submit, the network is checked and the email and name are validated. A request
 * URL is then built from a ModelRequest and sent as a GET on an AsyncTask, which shows a toast
 * when done, and the name and singer fields are cleared. Tapping a label focuses its input.
 */
package com.dorrorix.kpop.ringtones;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.ModelRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

public class RequestRingtoneActivity extends BaseAdsActivity implements View.OnClickListener {

    private EditText mEdtName, mEdtSinger, mEdtMail;
    private RadioGroup radioGroup;
    private View nameInvalidated, emailInvalidated;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // The window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();


        setContentView(R.layout.activity_request_new_ring);
        init();

        initAds();
        ((MainApplication) getApplication()).recordScreen("OpenRequestRingtone");
    }


    private void init() {
        // One Typeface is loaded from assets and shared by both radio buttons and all three
        // inputs.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/UTM_Helve_1.ttf");
        ((RadioButton) findViewById(R.id.radioButton_newring)).setTypeface(typeface);
        ((RadioButton) findViewById(R.id.radioButton_update)).setTypeface(typeface);

        mEdtName = findViewById(R.id.edt_name);
        mEdtSinger = findViewById(R.id.edt_siger);
        mEdtMail = findViewById(R.id.edt_mail);
        mEdtName.setTypeface(typeface);
        mEdtSinger.setTypeface(typeface);
        mEdtMail.setTypeface(typeface);


        radioGroup = findViewById(R.id.radioGroup_seclect);

        nameInvalidated = findViewById(R.id.name_error);
        emailInvalidated = findViewById(R.id.email_error);

        TextView tvName = findViewById(R.id.tv_name);
        TextView tvSinger = findViewById(R.id.tv_singer);
        TextView tvMail = findViewById(R.id.tv_mail);

        tvName.setOnClickListener(this);
        tvSinger.setOnClickListener(this);
        tvMail.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared player so playback started elsewhere stops while this form is in the
        // background.
        RingtonePlayer.getInstance().pause();
    }

    public void clickBack(View v) {
        super.onBackPressed();
    }

    /**
     * Submit ringtone to server:
     * - new ringtone
     * - update ringtone
     *
     * @param v View action
     */
    public void clickSubmit(View v) {
        // Checked before validation, so offline users get only the toast and no field errors.
        if (!InternetChecker.isNetworkConnected(getApplicationContext(), true)) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet_disconnected), Toast.LENGTH_LONG).show();
            return;
        }

        boolean isValidated = true;

        // Both error markers are hidden first, so errors from an earlier attempt do not linger.
        emailInvalidated.setVisibility(View.GONE);
        nameInvalidated.setVisibility(View.GONE);

        // Check email
        if (!Commons.isEmailValid(mEdtMail.getText().toString())) {
            isValidated = false;
            emailInvalidated.setVisibility(View.VISIBLE);
            mEdtMail.requestFocus();
        }
        // Check name
        if (TextUtils.isEmpty(mEdtName.getText().toString())) {
            isValidated = false;
            nameInvalidated.setVisibility(View.VISIBLE);
            mEdtName.requestFocus();
        }

        if (isValidated) {
            // The singer is not validated, so it may be empty; the request type comes from the
            // radio group.
            ModelRequest model = new ModelRequest(getRequestType(), mEdtName.getText(), mEdtSinger.getText(), mEdtMail.getText());
            URLBuilder urlBuilder = URLBuilder.getInstance();
            String url = urlBuilder.getRequestUrl(model).url();
            // The toast is shown after the request whether or not it succeeded, because
            // doInBackground only logs exceptions.
            new AsyncTask<String, Integer, Void>() {
                @Override
                protected Void doInBackground(String... url) {
                    try {
                        //noinspection SpellCheckingInspection
                        HttpRequest.sendGetServer(url[0], false);
                    } catch (Exception e) {
                        Commons.LOG(e, "request ringtone");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    //noinspection deprecation
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_after_request),
                            Toast.LENGTH_LONG).show();
                }
            }.execute(url);
            // Runs right after the task starts, which is safe because the URL is already built;
            // the email is kept so another request needs no retyping.
            reset();
        }
    }

    private void reset() {
        mEdtName.setText("");
        mEdtSinger.setText("");
        mEdtName.requestFocus();
    }

    /**
     * Maps the checked radio button to "new" or "update", and falls back to "update" when neither
     * is checked.
     */
    private String getRequestType() {
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radioButton_newring: {
                return "new";
            }
            case R.id.radioButton_update: {
                return "update";
            }

            default:
                //noinspection SpellCheckingInspection
                return "update";
        }
    }

    @Override
    public void onClick(View v) {

        // Each label moves focus to its input, so tapping the text works like tapping the field.
        switch (v.getId()) {
            case R.id.tv_name:
                mEdtName.requestFocus();
                break;
            case R.id.tv_singer:
                mEdtSinger.requestFocus();
                break;
            case R.id.tv_mail:
                mEdtMail.requestFocus();
                break;
            default:
        }
    }
}
