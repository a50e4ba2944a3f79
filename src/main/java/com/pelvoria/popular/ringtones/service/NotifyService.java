/*
 * Keeps the pre-Android M alarm in place. Each start command calls AlarmNotification.setAlarm,
 * which replaces any existing alarm, and any failure is logged.
 */
package com.pelvoria.popular.ringtones.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelvoria.popular.ringtones.common.Commons;

public class NotifyService extends Service {
    private AlarmNotification alarmNtf= new AlarmNotification();
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try{
            alarmNtf.setAlarm(this);
        }catch (Exception e){
            Commons.LOG(e);
        }

        // Before M the system restarts the service if it is killed; from M on it does not, and
        // scheduling goes through NotificationJobService instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? START_NOT_STICKY : START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
