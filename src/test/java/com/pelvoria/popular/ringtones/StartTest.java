package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import org.junit.Test;

import java.io.File;

import standin.Backend;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheBundledListWhenTheServersAreDown() throws Exception {
        Backend.down();
        MainActivity main = startApp();
        waitFor("Remote Config to fail", () -> FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus()
                == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE);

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
}
