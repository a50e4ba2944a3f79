package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.service.AlarmNotification;
import com.pelvoria.popular.ringtones.service.NotificationJobService;
import com.pelvoria.popular.ringtones.service.NotifyService;
import com.pelvoria.popular.ringtones.service.NotifyStartBootService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NotificationTest extends AppTest {
    /**
     * This field captures the zone in force when the test instance is made, so `restoreZone` can
     * undo `localHour`.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * The phone's clock shows that hour: its time zone is chosen so.
     */
    private static void localHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Adding 36 keeps the dividend positive (hour − utc is at least −23), and "% 24 − 12" maps
        // the difference into −12..+11. For example, at 20 UTC and hour 4: (4 − 20 + 36) % 24 − 12
        // = 8, and 20 + 8 = 28, which is 4 o'clock.
        int offset = (hour - utc + 36) % 24 - 12;
        // "%+03d" always prints a sign and two digits, as in "GMT+08:00" or "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static JobInfo job() {
        List<JobInfo> jobs = app().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one pending job is required, so a job that rescheduled itself by adding a second
        // one fails here.
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    private static List<Notification> posted() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The system runs the scheduled job.
     */
    private static NotificationJobService runJob() {
        assertEquals(NotificationJobService.class.getName(), job().getService().getClassName());
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        // By the `JobService` contract, `true` means the work goes on in the background and ends
        // later with `jobFinished`.
        assertTrue(service.onStartJob(null));
        return service;
    }

    @Test
    public void theJobPostsTheFirstUnsentNotificationAndSchedulesItsNextRun() throws Exception {
        localHour(10);
        startApp();
        // 120000 ms is two minutes after the app starts.
        assertEquals(120000, job().getMinLatencyMillis());
        NotificationJobService service = runJob();
        waitFor("a notification", () -> posted().size() == 1);
        waitFor("the job finished", () -> shadowOf(service).getIsJobFinished());
        Notification first = posted().get(0);
        assertEquals(app().getString(R.string.app_name), first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New ringtones are waiting for you", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MainApplication.NOTIFICATION_CHANNEL_ID, first.getChannelId());
        // After a run, the job is set again with an interval of one hour (3,600,000 ms).
        assertEquals(3600000, job().getMinLatencyMillis());

        // The second run must post a notification that differs from the first, since sent ids are
        // remembered.
        runJob();
        waitFor("the second notification", () -> posted().size() == 2);
        List<String> titles = new ArrayList<>();
        for (Notification notification : posted()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.toString(), titles.contains("Hot today on Popular Ringtones"));
        List<java.util.Map<String, String>> asked = backend.requests("/notification/rest/notifies");
        // The last request to the notifies endpoint reports "1000", the id of the notification
        // posted first, as already sent.
        assertEquals("1000", asked.get(asked.size() - 1).get("sentid"));

        // Without a network there is nothing left to do: the job is over at once.
        offline();
        // `false` from `onStartJob` means the job ended without background work.
        assertFalse(Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null));
    }

    @Test
    public void tappingThePostedNotificationRecordsItAndOpensItsSearch() throws Exception {
        localHour(10);
        startApp();
        runJob();
        waitFor("a notification", () -> posted().size() == 1);
        // The saved intent of the content `PendingIntent` is what a tap would deliver.
        Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        launch(MainActivity.class, tapped);
        // Opening the tapped notification adds its id to "idSentList".
        assertTrue(RingtonePreferences.getInstance().getStringSet("idSentList").contains("1000"));
        Intent search = nextStarted();
        // Other activities may start first, so started intents are skipped until the search screen
        // appears.
        while (search != null && !SearchActivity.class.getName().equals(search.getComponent().getClassName())) {
            search = nextStarted();
        }
        assertEquals("love song", search.getStringExtra("keySearch"));
    }

    @Test
    public void earlyMorningAnOpenItemOpensItsSearchAndLateAtNightNothingIsPosted() throws Exception {
        // At 4 in the morning, the job opens the item's search directly (key "piano") and posts
        // nothing.
        localHour(4);
        startApp();
        runJob();
        waitFor("the search opened", () -> {
            Intent next = nextStarted();
            return next != null && "piano".equals(next.getStringExtra("onSearchKey"));
        });
        assertTrue(posted().isEmpty());

        // At 23 nothing is posted at all, and `settle` lets any background work end before the
        // check.
        localHour(23);
        runJob();
        settle();
        assertTrue(posted().isEmpty());
    }

    @Test
    public void bootSchedulesTheJobAndTheAlarmServicesReceiverPosts() throws Exception {
        localHour(10);
        // The boot receiver schedules the job for 300000 ms, which is five minutes.
        new NotifyStartBootService().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(300000, job().getMinLatencyMillis());

        // Starting `NotifyService` sets a repeating alarm every 60 × 60000 = 3,600,000 ms.
        Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(60 * 60000L, alarm.interval);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmNotification.class.getName(), fire.getComponent().getClassName());
        // The alarm's saved intent is delivered to `AlarmNotification` by hand, as the alarm
        // would, and that posts a notification.
        new AlarmNotification().onReceive(app(), fire);
        waitFor("a notification", () -> posted().size() == 1);
        assertEquals(app().getString(R.string.app_name), posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
