/*
 * Confirmation dialog that broadcasts Commons.CLOSE_DETAIL_INTENT. The intent carries "SendFrom" =
 * "Dialog" and the user's choice in "isApproved".
 */
package com.pelvoria.popular.ringtones;

import android.content.Intent;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.ui.DialogConfirm;

public class DialogPermissionConfirm extends DialogConfirm {

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intent = new Intent(Commons.CLOSE_DETAIL_INTENT);
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved",isApproved);
        return intent;
    }

}
