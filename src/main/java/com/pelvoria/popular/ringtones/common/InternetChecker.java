/*
 * Reports whether the device has an active or connecting network and, when asked, prompts the user
 * to turn one on. The prompt opens DialogRequireInternet at most five times per process, then
 * falls back to a toast, which is also shown when the activity cannot start.
 */
package com.pelvoria.popular.ringtones.common;

import static com.pelvoria.popular.ringtones.common.Commons.LOG;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

import com.pelvoria.popular.ringtones.DialogRequireInternet;
import com.pelvoria.popular.ringtones.R;

public class InternetChecker {
    /**
     * Private and only ever incremented, so it is shared by all callers for the life of the
     * process.
     */
    private static int shownDialogCount = 0;

    public static boolean isNetworkConnected(Context ctx) {
        return isNetworkConnected(ctx, false);
    }

    /**
     * Any exception, such as a missing connectivity service, makes this return false. A network
     * that is still connecting counts as connected.
     */
    public static boolean isNetworkConnected(final Context context, boolean isShowToast) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            boolean isNetConnected = (connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting());
            if (!isNetConnected && isShowToast) {
                showDialogTurnOnNetWork(context);
            }

            return isNetConnected;
        } catch (Exception e) {
            LOG(e);
            return false;
        }
    }

    /**
     * Hiển thị thông báo bật kết nối Internet
     */
    private static void showDialogTurnOnNetWork(final Context context) {
        // new Handler() binds to the calling thread's looper, so the caller must run on a thread
        // that has one; posting shows the prompt after this call returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (shownDialogCount < 5) {
                    shownDialogCount += 1;
                    LOG("shownDialogCount = " + shownDialogCount);
                    try {
                        Intent intent = new Intent(context, DialogRequireInternet.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        LOG(e);
                        Toast.makeText(context,
                                context.getString(R.string.msg_toast_connect_network), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.msg_toast_connect_network),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
