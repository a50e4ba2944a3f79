/*
 * Restarts notification scheduling after boot. Before Android M it starts NotifyService on a boot
 * action; from M on it schedules the job with 5*60 for any broadcast it receives.
 */
package com.pelvoria.popular.ringtones.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

public class NotifyStartBootService extends BroadcastReceiver {
    Context mContext;
    private final String BOOT_ACTIONS = ("android.intent.action.BOOT_COMPLETED android.intent.action.QUICKBOOT_POWERON").toLowerCase();

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // Preferences may not exist yet when this receiver runs, and setAlarm reads them.
        if (RingtonePreferences.getInstance() == null)
            RingtonePreferences.newInstance(context.getApplicationContext());

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String action = intent.getAction().toLowerCase();
                // The action is matched as a substring of the space-joined lowercase list, so
                // either boot action starts the service; a null action throws and is logged.
                if (BOOT_ACTIONS.contains(action))
                    mContext.startService(new Intent(mContext, NotifyService.class));
            }else Commons.scheduleJob(context, 5*60);
        } catch (Exception ex) {
            Commons.LOG(ex, "NotifyStartBootService.onReceive()");
        }
    }
}
