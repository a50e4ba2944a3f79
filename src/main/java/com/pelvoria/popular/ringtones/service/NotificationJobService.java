/*
 * Does the same server-driven notification work as AlarmNotification, but as a scheduled job on
 * Android M and later, and keeps its state in preferences instead of static fields. onStartJob
 * starts a SendGetNotification task when online; the task runs createNotification in the
 * background and then calls jobFinished. Each run also schedules the next job. The seen-id set and
 * the last sent id with its date live in RingtonePreferences, so they survive process restarts;
 * only the badge count is static.
 */
package com.pelvoria.popular.ringtones.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.pelvoria.apprater.AppRater;

@RequiresApi(api = Build.VERSION_CODES.M)
public class NotificationJobService extends JobService {
    private static final SimpleDateFormat inputFormatDate = new SimpleDateFormat("ddMMyyyy");
    private static int badgeCount;
    private static final String SEARCH_KEY = "keysearch:";
    private static final String MORE_APP_KEY = "moreapp:";
    private static final String ID_SENT_KEY = "idSentList";

    /**
     * Persists the id as seen and clears LAST_SENT_NOTIFY and the badge count;
     * AlarmNotification.addSentId calls this on M and later.
     */
    public static void addSentId(String id) {
        Set<String> setIdSent = RingtonePreferences.getInstance().getStringSet(ID_SENT_KEY);
        setIdSent.add(id);
        RingtonePreferences.getInstance().putStringSet(ID_SENT_KEY, setIdSent);
        RingtonePreferences.getInstance().putValue(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY, "");
        badgeCount = 0;
    }


    private static void createNotification(Context context) {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);

        // A fresh copy of the persisted set is made on each run, so nothing builds up in memory
        // between jobs.
        Set<String> idSentList = new HashSet<>(preferences.getStringSet(ID_SENT_KEY));

        // Regular notifications are requested only for hours 7 through 22; hour 23 prunes the
        // seen-id set instead.
        if (hourNow > 6 && hourNow <= 22) {
            String dateNow = inputFormatDate.format(calendar.getTime());
            Set<String> setIdSent = new HashSet<>(idSentList);
            // Stored as "ddMMyyyy;id". An id from today joins the exclusion set; a value from an
            // earlier day is cleared.
            String idLastSent = preferences.getString(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY, "");
            if (idLastSent.contains(";")) {
                if (idLastSent.startsWith(dateNow)) setIdSent.add(idLastSent.split(";")[1]);
                else preferences.putValue(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY, "");
            }
            List<Notify> notifies = HttpGetService.getNotifies("none", setIdSent);
            if (notifies.size() > 0) {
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
                // Only this id is stored as seen permanently; any other id is excluded through
                // LAST_SENT_NOTIFY for the rest of the day only.
                if ("1000".equals(notify.getId())) addSentId("1000");
                preferences.putValue(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY,dateNow + ";" + notify.getId());
                // A "moreapp:" or "keysearch:" prefix on the lowercased object id is stripped, and
                // the rest is passed to MainActivity as openApp or onSearchKey.
                if (notify.getObjectId() != null) {
                    if (notify.getObjectId().toLowerCase().contains(MORE_APP_KEY))
                        moreApp = notify.getObjectId().toLowerCase().replace(MORE_APP_KEY, "");
                    if (notify.getObjectId().toLowerCase().contains(SEARCH_KEY))
                        openSearchKey = notify.getObjectId().toLowerCase().replace(SEARCH_KEY,
                                "");
                }

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("openApp", moreApp);
                intent.putExtra("onSearchKey", openSearchKey);
                intent.putExtra("idLastSent", notify.getId());

                // The time-based request code here, and the notification id below, keep each
                // notification and its extras separate from earlier ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, String.valueOf(System.currentTimeMillis()).hashCode(), intent, 0);


                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(title);
                // Android O and later need a notification channel, so the builder is recreated
                // with MainApplication's channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, MainApplication.NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(title);
                }
                builder.setStyle(new Notification.BigTextStyle()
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
            // More than ten seen ids collapse to just "1000", which is written back to
            // preferences.
            if (idSentList.size() > 10) {
                idSentList.clear();
                idSentList.add("1000");
                RingtonePreferences.getInstance().putStringSet(ID_SENT_KEY, idSentList);
            }
        }

        // Between 3 and 5 o'clock the first "open" item with an object id is acted on at once. A
        // search key opens MainActivity on that search; a "moreapp:" id goes to AppRater.openById
        // and is logged as GPlayMore. An empty exclusion set is sent, so no handled ids are
        // tracked here.
        if (hourNow >= 3 && hourNow <= 5) {
            List<Notify> notifies = HttpGetService.getNotifies("open", Collections.<String>emptySet());
            if (notifies.size() > 0 && notifies.get(0).getObjectId() != null) {
                String objectId = notifies.get(0).getObjectId().toLowerCase();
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

        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Commons.LOG("onStartJob");
        // Without a network no task starts, and returning false ends the job at once.
        boolean isWorking = InternetChecker.isNetworkConnected(this.getApplicationContext());
        if (isWorking) {
            new SendGetNotification(this, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The next run is scheduled every time, online or not, AWAIT_SEND minutes later (180 by
        // default); the minutes are multiplied by 60 before being passed to scheduleJob.
        int minute = RingtonePreferences.getInstance() != null ? RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.AWAIT_SEND, 180) : 180;
        Commons.scheduleJob(this.getApplicationContext(), minute * 60L);
        // Returning true tells the system that work continues on another thread, until the task
        // calls jobFinished.
        return isWorking;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job after an early stop; the running
        // task is not cancelled.
        Commons.LOG("onStopJob");
        return true;
    }

    /**
     * Holds the job service and its parameters so that onPostExecute can report completion; the
     * work itself uses the application context, held weakly.
     */
    private static class SendGetNotification extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<Context> weakReferenceContext;
        private JobService jobService;
        private JobParameters params;

        public SendGetNotification(JobService jobService, JobParameters params) {
            this.weakReferenceContext = new WeakReference<>(jobService.getApplicationContext());
            this.jobService = jobService;
            this.params = params;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                Context context = weakReferenceContext.get();
                if (context != null) NotificationJobService.createNotification(context);
            } catch (Exception ex) {
                Commons.LOG(ex, "Failed to send notification");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Passing false means no retry; the next run comes from the schedule set in
            // onStartJob.
            jobService.jobFinished(params, false);
        }
    }
}
