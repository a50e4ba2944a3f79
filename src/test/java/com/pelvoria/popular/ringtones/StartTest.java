package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import standin.Backend;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheBundledListWhenTheServersAreDown() throws Exception {
        // Backend.down aims the app's http proxy at a loopback port with no listener, so each
        // request fails and the test waits for Remote Config to record a failed fetch.
        Backend.down();
        MainActivity main = startApp();
        waitFor("Remote Config to fail", () -> FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus()
                == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE);

        // These checks show that setup still finishes with no server: preferences, the cached
        // topnew.d file, the notification channel and the main views all exist.
        assertNotNull(RingtonePreferences.getInstance());
        assertTrue(new File(app().getCacheDir(), "files/topnew.d").exists());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(MainApplication.NOTIFICATION_CHANNEL_ID));
        assertNotNull(main.findViewById(R.id.top_toolbar));
        assertNotNull(main.findViewById(R.id.nav_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_underline).getVisibility());

        ListView list = main.findViewById(R.id.listview_ringtone);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.search_trends).toUpperCase(), rowName(list, 0).toUpperCase());
        assertEquals(main.getString(R.string.top_new), rowName(list, 1));
        assertEquals("Summer Breeze", rowName(list, 3));
    }

    @Test
    public void startAppliesTheRemoteConfigAndShowsTheServersDefaultList() throws Exception {
        launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
        RingtonePreferences pref = RingtonePreferences.getInstance();
        // Waits for the default list to be stored under DEFAULT_ONLINE_CACHE_DATA before it checks
        // the other settings taken from the same configuration.
        waitFor("the default list", () -> !pref.getStringSet("DEFAULT_ONLINE_CACHE_DATA").isEmpty());

        assertEquals("http://api.example/minringtone/rest/", pref.getString("setting_server"));
        assertEquals("http://storage.example/", pref.getString("setting_storage"));
        assertTrue(pref.getBoolean("getfulldata"));
        // Only one /default-info request may be recorded after the backend's log was cleared in
        // up().
        assertEquals(1, backend.requests("/default-info").size());
        // Moves the clock 1100 ms before taking the activity that StartActivity started next.
        advance(1100);
        MainActivity main = launch(MainActivity.class, nextStarted());
        ListView list = main.findViewById(R.id.listview_ringtone);
        // Backend.defaultInfo sends three header rows and the twelve most liked ringtones, so 3 +
        // 12 = 15 rows, against 13 for the bundled list.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.top_downloads), rowName(list, 2));
        assertEquals("Silly Whistle", rowName(list, 3));
    }

    @Test
    public void firstResumedActivityChoosesStorageAndServerAndAppliesTheOriginStorage() throws Exception {
        // The activity is only created here, so the remote configuration with its check-storage
        // list is in place before resume starts the choice of storage and server.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).create();
        waitFor("the remote configuration", () -> Commons.commonInfo != null
                && !Commons.commonInfo.getCheckStorage().isEmpty());
        start.start().resume();
        // Waits until SERVER_FAILED no longer holds its 203.0.113. value, which means a server has
        // been chosen.
        waitFor("the best storage and server", () -> !URLBuilder.SERVER_FAILED.contains("203.0.113."));
        assertTrue(URLBuilder.STORAGE_CONF1, URLBuilder.STORAGE_CONF1.matches("http://storage-[ab]\\.example/ringstorage/"));
        assertEquals(URLBuilder.STORAGE_CONF1, URLBuilder.STORAGE_FAILED);
        assertTrue(URLBuilder.SERVER_FAILED.matches("http://server-[ab]\\.example/ringtoneprogz/rest/"));
        // The backend answers every path ending in /check.txt with "ok"; two such requests must be
        // recorded.
        assertEquals(2, backend.requests("/ringstorage/check.txt").size());

        advance(1100);
        launch(MainActivity.class, nextStarted());
        waitFor("the origin storage", () -> "en_US".equals(URLBuilder.getInstance().getLangCountry()));
        assertEquals("US", RingtonePreferences.getInstance().getString("setting_country"));
        // A path under pop resolves to the origin storage host, and one under rock resolves to the
        // storage host under OT.
        assertEquals("http://origin-storage.example/ringstorage/pop/a.mp3",
                URLBuilder.getInstance().download().with("pop/a.mp3").url());
        assertEquals("http://storage.example/OT/ringstorage/rock/b.mp3",
                URLBuilder.getInstance().download().with("rock/b.mp3").url());

        // A country of a region takes that region's hosts, whatever the length of its tag.
        Method servers = Commons.class.getDeclaredMethod("getServers", String.class, String.class);
        // getDeclaredMethod also finds methods that are not public, and setAccessible lets the
        // reflective call go through.
        servers.setAccessible(true);
        // Regions are separated by ';', and each entry is a tag, a colon, then hosts separated by
        // commas.
        String check = "EU:http://eu.example;ASI:http://asia-a.example,http://asia-b.example;OT:http://ot.example";
        // The receiver passed is null, so getServers is static; TH takes the hosts of the
        // three-letter ASI tag and FR takes the hosts of the two-letter EU tag.
        assertEquals(Arrays.asList("http://asia-a.example", "http://asia-b.example"), servers.invoke(null, "TH", check));
        assertEquals(Arrays.asList("http://eu.example"), servers.invoke(null, "FR", check));
    }
}
