/*
 * Polls the server for notifications on a repeating alarm on devices older than Android M.
 * setAlarm schedules a broadcast back to this receiver, and onReceive starts a SendGetNotification
 * task that calls createNotification off the main thread. State shared across runs lives in static
 * fields: ids already shown, ids of "open" items already handled, the badge count, and the last
 * shown id with its date. The shown-id set is also persisted in preferences under ID_SENT_KEY. On
 * Android M and later, addSentId hands off to NotificationJobService.
 */
package com.pelvoria.popular.ringtones.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import com.pelvoria.popular.ringtones.MainActivity;
import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.model.Notify;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.HttpRequest;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.pelvoria.apprater.AppRater;

public class AlarmNotification extends BroadcastReceiver {
    /**
     * Day stamp used as the prefix of idLastSent, so a stored "D;42" is only honoured on day D.
     */
    private static final SimpleDateFormat inputFormatDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
    /**
     * Ids of "open" items acted on in the 3 to 5 o'clock window; held only in memory, so it
     * empties whenever the process restarts.
     */
    private static Set<String> idSentOpenList = new HashSet<>();
    private static Set<String> idSentList = new HashSet<>();
    private static int badgeCount;
    /**
     * Holds "ddMMyyyy;id" for the last notification shown today, or is empty; that id is left out
     * of later requests on the same day.
     */
    private static String idLastSent = "";
    private static final String SEARCH_KEY = "keysearch:";
    private static final String MORE_APP_KEY = "moreapp:";
    private SendGetNotification sendGetNotification;
    private static final String ID_SENT_KEY = "idSentList";

    /**
     * Marks an id as seen so later server requests exclude it, and resets the badge count and the
     * same-day id.
     */
    public static void addSentId(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) NotificationJobService.addSentId(id);
        else{
            Set<String> setIdSent = RingtonePreferences.getInstance().getStringSet(ID_SENT_KEY);
            setIdSent.add(id);
            RingtonePreferences.getInstance().putStringSet(ID_SENT_KEY, setIdSent);
            idLastSent = "";
            badgeCount = 0;
        }
    }


    private static void createNotification(Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);

        // Merges the persisted ids into the static set; entries leave it only through the
        // late-night reset below.
        idSentList.addAll(RingtonePreferences.getInstance().getStringSet(ID_SENT_KEY));

        // Regular notifications are requested only for hours 7 through 22; hour 23 prunes the
        // seen-id set instead, and hours 0 to 6 do neither.
        if (hourNow > 6 && hourNow <= 22) {
            String dateNow = inputFormatDate.format(calendar.getTime());
            Set<String> setIdSent = new HashSet<>(idSentList);
            // A last-sent id from today is excluded too; one from an earlier day is dropped.
            if (idLastSent != null && idLastSent.contains(";")) {
                if (idLastSent.startsWith(dateNow)) setIdSent.add(idLastSent.split(";")[1]);
                else idLastSent = "";
            }
            List<Notify> notifies = HttpGetService.getNotifies("none", setIdSent);
            if (notifies.size() > 0) {
                // Each posted notification adds one to the launcher badge until addSentId resets
                // it.
                badgeCount++;
                ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);

                String title = context.getResources().getString(R.string.app_name);
                StringBuilder msgBuilder = new StringBuilder();
                String moreApp = "";
                String openSearchKey = "";
                Notify notify = notifies.get(0);
                String outName = notify.getName();
                if (outName != null && outName.length() > 0) title = outName.replace("APP_NAME", title);
                msgBuilder.append(notify.getDescription());
                // This id is stored permanently at once, while any other id is excluded only
                // through idLastSent for the rest of the day.
                if ("1000".equals(notify.getId())) addSentId("1000");
                idLastSent = dateNow + ";" + notify.getId();
                // An object id may carry a "moreapp:" or "keysearch:" prefix; the lowercased
                // remainder becomes the openApp or onSearchKey extra for MainActivity.
                if (notify.getObjectId() != null) {
                    if (notify.getObjectId().toLowerCase().contains(MORE_APP_KEY))
                        moreApp = notify.getObjectId().toLowerCase().replace(MORE_APP_KEY, "");
                    if (notify.getObjectId().toLowerCase().contains(SEARCH_KEY))
                        openSearchKey = notify.getObjectId().toLowerCase().replace(SEARCH_KEY, "");
                }

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("openApp", moreApp);
                intent.putExtra("onSearchKey", openSearchKey);
                intent.putExtra("idLastSent", notify.getId());

                // A request code taken from the current time makes each PendingIntent distinct, so
                // a new one does not reuse an earlier notification's extras; the notification id
                // below does the same for the notification itself.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, String.valueOf(System.currentTimeMillis()).hashCode(), intent, 0);


                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(msgBuilder.toString()))
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.message_icon));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder.setSmallIcon(R.drawable.ic_notify);
                else builder.setSmallIcon(R.drawable.message_icon);

                Notification notification = builder.build();

                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);


                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), notification);
                Commons.defaultOnlineRingtones = null;
                HttpRequest.cleanCache();
            }
        } else if (calendar.get(Calendar.HOUR_OF_DAY) > 22) {
            // Once more than ten ids have piled up, the set shrinks to just "1000", both in memory
            // and in preferences.
            if (idSentList.size() > 10) {
                idSentList.clear();
                idSentList.add("1000");
                RingtonePreferences.getInstance().putStringSet(ID_SENT_KEY, idSentList);
            }
        }

        // Between 3 and 5 o'clock the first "open" item not yet handled is acted on directly. A
        // search key brings MainActivity to the front with that search; a "moreapp:" id is handed
        // to AppRater.openById and logged as a GPlayMore event.
        if (hourNow >= 3 && hourNow <= 5) {

            List<Notify> notifies = HttpGetService.getNotifies("open", idSentOpenList);
            if (notifies.size() > 0) {
                idSentOpenList.add(notifies.get(0).getId());
                // An item without an object id opens nothing.
                String objectId = notifies.get(0).getObjectId() == null ? "" : notifies.get(0).getObjectId().toLowerCase();
                if (objectId.contains(SEARCH_KEY)) {
                    Intent dialogIntent = new Intent(context, MainActivity.class);
                    dialogIntent.putExtra("onSearchKey", objectId.replace(SEARCH_KEY, ""));
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(dialogIntent);

                } else if (objectId.contains(MORE_APP_KEY)) {
                    AppRater.openById(context.getApplicationContext(), objectId.replace(MORE_APP_KEY, ""));
                    MainApplication app = MainApplication.getInstance();
                    if (app != null)
                        app.recordEvent("GPlayMore", objectId.replace(MORE_APP_KEY, ""), notifies.get(0).getId());
                }
            }

        } else if (idSentOpenList.size() > 10 && hourNow > 5) idSentOpenList.clear();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU on while the action is checked and the task is queued;
        // it is released before the request itself runs.
        PowerManager.WakeLock pwl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        pwl.acquire();
        String actionType = intent.getStringExtra("ActionType");
        // Only broadcasts with ActionType "notifies", as set by setAlarm, start work; a previous
        // task held by this receiver is cancelled first.
        if ("notifies".equals(actionType)) {
            if (sendGetNotification != null) {
                try {
                    sendGetNotification.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (InternetChecker.isNetworkConnected(context)) {
                sendGetNotification = new SendGetNotification(context);
                sendGetNotification.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        pwl.release();
    }

    /**
     * The alarm first fires two minutes from now, then every AWAIT_SEND minutes, 60 by default.
     * Using 60000L keeps the product a long, so 60 minutes gives 3,600,000 ms. The fixed request
     * code and intent mean a later call replaces the existing alarm.
     */
    public void setAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmNotification.class);
        intent.putExtra("ActionType", "notifies");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        int minute = RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.AWAIT_SEND, 60);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 60 * 1000, 60000L * minute, alarmIntent);
    }

    /**
     * Runs createNotification on the thread pool through a weak context reference; any failure is
     * logged, and the result is always true.
     */
    private static class SendGetNotification extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<Context> weakReferenceContext;

        public SendGetNotification(Context context) {
            this.weakReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                Context context = weakReferenceContext.get();
                if (context != null) AlarmNotification.createNotification(context);
            } catch (Exception ex) {
                Commons.LOG(ex, "Failed to send notification");
            }
            return true;
        }
    }
}
