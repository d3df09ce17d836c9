/*
 * Confirm dialog that explains both the storage and the contact permissions with Allow and Deny
 * buttons, then broadcasts the answer on the CloseDetailActivity action.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Intent;
import android.os.Bundle;

import com.dorrorix.kpop.ringtones.ui.DialogConfirm;

public class DialogContactPermissionConfirm extends DialogConfirm {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Any restored state is discarded, so super.onCreate always starts fresh.
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        setTitle1(R.string.permission_storage_title);
        setDescription1(R.string.permission_storage);
        setTitle2(R.string.permission_contact_title);
        setDescription2(R.string.permission_contact);
        setTextButtonYes(R.string.allow);
        setTextButtonNO(R.string.deny);
    }

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        // The simple class name tells receivers this answer came from the contact dialog;
        // DialogPermissionConfirm sends "Dialog" instead.
        intent.putExtra("SendFrom", DialogContactPermissionConfirm.class.getSimpleName());
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    public int getSourceTitleId() {
        return R.string.permission_require;
    }
}
