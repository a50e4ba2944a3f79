/*
 * Prompt shown when a network connection is needed. Approving opens the system Settings screen
 * with request code 1111 before the base class handles the click. No broadcast intent is built.
 */
package com.pelvoria.popular.ringtones;

import android.content.Intent;

import com.pelvoria.popular.ringtones.ui.DialogConfirm;

public class DialogRequireInternet extends DialogConfirm {

    @Override
    protected void processClickedBtn(boolean isApproved) {
        if (isApproved) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 1111);
        }
        super.processClickedBtn(isApproved);
    }

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        return null;
    }

    @Override
    protected int getSourceTitleId() {
        return R.string.msg_toast_connect_network;
    }
}
