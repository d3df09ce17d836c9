/*
 * Confirmation dialog that shows msg_confirm_reset_ringtone and broadcasts the answer as action
 * RESET_CONFIRM with the boolean extra isApproved.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Intent;

import com.dorrorix.kpop.ringtones.ui.DialogConfirm;

public class DialogConfirmResetRingtone extends DialogConfirm {
    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intent = new Intent("RESET_CONFIRM");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    protected int getSourceTitleId() {
        return R.string.msg_confirm_reset_ringtone;
    }
}
