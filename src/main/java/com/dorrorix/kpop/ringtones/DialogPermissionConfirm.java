/*
 * Storage-only permission confirm with Allow and Deny buttons. It broadcasts on the same
 * CloseDetailActivity action as the contact dialog, and sets SendFrom to "Dialog" so receivers can
 * tell the two apart.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Intent;
import android.os.Bundle;

import com.dorrorix.kpop.ringtones.ui.DialogConfirm;

public class DialogPermissionConfirm extends DialogConfirm {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Any restored state is discarded, so super.onCreate always starts fresh.
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        setTitle1(R.string.permission_storage_title);
        setDescription1(R.string.permission_storage);
        setTextButtonYes(R.string.allow);
        setTextButtonNO(R.string.deny);
    }

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
}
