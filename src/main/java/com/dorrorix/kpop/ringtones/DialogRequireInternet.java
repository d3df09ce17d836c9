/*
 * No-internet dialog whose Yes button opens the system Settings screen before the base click
 * handling runs; it supplies no broadcast intent.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Intent;

import com.dorrorix.kpop.ringtones.ui.DialogConfirm;

public class DialogRequireInternet extends DialogConfirm {

    @Override
    protected void processClickedBtn(boolean yes) {
        if (yes) {
            // Opens the general Settings screen, not one particular network page.
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 1111);
        }
        super.processClickedBtn(yes);
    }

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        return null;
    }

    @Override
    protected int getSourceTitleId() {
        return R.string.internet_disconnected;
    }
}
