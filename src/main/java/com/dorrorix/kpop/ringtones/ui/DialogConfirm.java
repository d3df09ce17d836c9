/*
 * A Yes/No dialog activity. onCreate loads dialog_confirm, takes the title from getSourceTitleId
 * and wires both buttons to processClickedBtn. That method asks the subclass for a broadcast
 * intent and then closes the activity. The text setters fill optional views and make them visible.
 */
package com.dorrorix.kpop.ringtones.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.R;

/**
 * An activity shown as a Yes/No dialog. The answer is broadcast with the intent that
 * getIntentBroadCast gives (none when it gives null), then the dialog closes. Subclasses fill the
 * optional texts after super.onCreate.
 */
public abstract class DialogConfirm extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.dialog_title)).setText(getSourceTitleId());
        findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processClickedBtn(true);
            }
        });
        findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processClickedBtn(false);
            }
        });
    }

    /**
     * The answer as a broadcast intent, or null to send none.
     */
    protected abstract Intent getIntentBroadCast(boolean isApproved);

    /**
     * Read once in onCreate; subclasses override it to change the main title.
     */
    protected int getSourceTitleId() {
        return R.string.app_name;
    }

    protected void processClickedBtn(boolean yes) {
        Intent intent = getIntentBroadCast(yes);
        if (intent != null) {
            sendBroadcast(intent);
        }
        // Runs for either answer, whether a broadcast was sent or not.
        finish();
    }

    /**
     * Sets the text and makes the view visible; a view that no setter touches keeps the visibility
     * the layout gives it.
     */
    private void showText(int viewId, int textId) {
        TextView view = findViewById(viewId);
        view.setText(textId);
        view.setVisibility(View.VISIBLE);
    }

    protected void setTitle1(int textId) {
        showText(R.id.dialog_title1, textId);
    }

    protected void setDescription1(int textId) {
        showText(R.id.dialog_description1, textId);
    }

    protected void setTitle2(int textId) {
        showText(R.id.dialog_title2, textId);
    }

    protected void setDescription2(int textId) {
        showText(R.id.dialog_description2, textId);
    }

    /**
     * Changes only the label; a click still answers true.
     */
    protected void setTextButtonYes(int textId) {
        ((Button) findViewById(R.id.btn_yes)).setText(textId);
    }

    /**
     * Changes only the label; a click still answers false.
     */
    protected void setTextButtonNO(int textId) {
        ((Button) findViewById(R.id.btn_no)).setText(textId);
    }
}
