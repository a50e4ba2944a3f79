/*
 * Confirmation dialog for resetting ringtones. It supplies the prompt text and builds a
 * Commons.RESET_CONFIRM broadcast whose "isApproved" extra carries the user's answer.
 */
package com.pelvoria.popular.ringtones;

import android.content.Intent;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.ui.DialogConfirm;

public class DialogConfirmResetRingtone extends DialogConfirm {


    @Override
    protected int getSourceTitleId() {
        return R.string.msg_confirm_reset_ringtone;
    }

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intent = new Intent(Commons.RESET_CONFIRM);
        intent.putExtra("isApproved", isApproved);
        return intent;
    }


}
