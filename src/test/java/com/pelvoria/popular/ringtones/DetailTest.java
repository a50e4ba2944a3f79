/*
 * Covers the ringtone detail screen reached from a home row: playback with its time display,
 * setting a sound as ringtone, alarm or notification, downloading, favorites and deleting. A test
 * grants PERMISSIONS itself when it wants the permission prompt skipped. Without them, an action
 * first opens DialogPermissionConfirm and resumes only when onRequestPermissionsResult is called
 * with code 111. Results are read from the places the app writes to: media store rows,
 * RingtoneManager's default sound URIs, RingtonePreferences keys, Commons lists, toasts and the
 * requests the backend recorded.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.Backend;

public class DetailTest extends AppTest {
    /**
     * The three permissions that the set, download and delete flows check; granting all of them
     * lets an action run without the confirm dialog.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS};

    /**
     * Kept by openDetail so that a test can look at the home list again after the detail screen
     * has changed something.
     */
    private ListView home;

    /**
     * Opens the detail screen of a home row through its detail button.
     */
    private DetailActivity openDetail(int position) throws Exception {
        home = startApp().findViewById(R.id.listview_ringtone);
        // Uses the row's own detail button, because a tap on the row itself plays the ringtone in
        // place.
        row(home, position).findViewById(R.id.btn_click_detail).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        return launch(DetailActivity.class, detail);
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheNameAndPlaysAndPausesWithItsTime() throws Exception {
        DetailActivity detail = openDetail(3);
        // Row 3 is the first ringtone of the home list.
        assertEquals("Silly Whistle", text(detail, R.id.text_name));
        // The play icon toggles: the first click must show the big playing icon with the player
        // STARTED, and the second the pause icon with the player PAUSED.
        detail.findViewById(R.id.icon_playing_status).performClick();
        waitFor("playing", () -> playerIcon() == R.drawable.icon_playing_big
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        // maxTime shows a 30-second duration as 0:30, and currentTime must have left its empty
        // placeholder text.
        waitFor("the time", () -> text(detail, R.id.maxTime).equals("0:30")
                && !text(detail, R.id.currentTime).equals(detail.getString(R.string.empty_time)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.currentTime).getVisibility());

        detail.findViewById(R.id.icon_playing_status).performClick();
        waitFor("paused", () -> playerIcon() == R.drawable.icon_pause_big
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.PAUSED);
    }

    @Test
    public void closedBeforeItsAutoPlayTheScreenPlaysNothing() throws Exception {
        home = startApp().findViewById(R.id.listview_ringtone);
        row(home, 3).findViewById(R.id.btn_click_detail).performClick();
        // isPlay asks the screen to start playing on its own; finishing it before moving the clock
        // 2 s must leave the player's position at -1, with nothing chosen.
        DetailActivity detail = launch(DetailActivity.class, nextStarted().putExtra("isPlay", true));
        detail.finish();
        advance(2000);
        assertEquals(-1, RingtonePlayer.getInstance().getPos());
    }

    @Test
    public void setAsRingtoneFetchesInsertsAndSetsTheDefaultThenCloses() throws Exception {
        // Granted before the screen opens, so the set runs straight through without the confirm
        // dialog.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        DetailActivity detail = openDetail(3);
        detail.findViewById(R.id.icon_set_call).performClick();
        waitFor("the ringtone set", () -> detail.isFinishing());

        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE).toString()
                .matches("content://media/(ex|in)ternal/audio/media/1"));
        ContentValues row = mediaStore().rows.get(1L);
        // The new row is flagged as a ringtone only, not as an alarm.
        assertTrue(row.getAsBoolean("is_ringtone"));
        assertFalse(row.getAsBoolean("is_alarm"));
        File file = new File(row.getAsString("_data"));
        // Silly Whistle is saved as ring_silly_whistle.mp3, and the file must hold the fetched
        // bytes.
        assertEquals("ring_silly_whistle.mp3", file.getName());
        assertTrue(file.length() > 0);
        assertEquals(detail.getString(R.string.default_ringtone_success), ShadowToast.getTextOfLatestToast());
        // The ringtone's id, 138, is remembered under keysavephone.
        assertEquals("138", RingtonePreferences.getInstance().getString("keysavephone"));
    }

    @Test
    public void withoutPermissionTheConfirmOpensAndTheSetGoesOnOnceGranted() throws Exception {
        DetailActivity detail = openDetail(4);
        // No permission is granted here, so the alarm action stops at the confirm dialog instead
        // of setting anything.
        detail.findViewById(R.id.text_set_alarm).performClick();
        Intent confirm = nextStarted();
        assertEquals(DialogPermissionConfirm.class.getName(), confirm.getComponent().getClassName());
        launch(DialogPermissionConfirm.class, confirm).findViewById(R.id.btn_yes).performClick();
        advance(10);
        List<String> asked = new ArrayList<>();
        // Drains every intent started after the yes click, since the permission request and the
        // write-settings screen can both be started.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            asked.add(next.getAction());
        }
        assertTrue(asked.toString(), asked.contains(PackageManager.ACTION_REQUEST_PERMISSIONS));
        // The write-settings screen must be opened exactly when the app cannot yet write system
        // settings.
        assertEquals(!Settings.System.canWrite(app()), asked.contains(Settings.ACTION_MANAGE_WRITE_SETTINGS));

        shadowOf(app()).grantPermissions(PERMISSIONS);
        // Delivers the grant with request code 111, as the system would; the pending alarm set
        // goes on from there and stores Highway Run's id, 131.
        detail.onRequestPermissionsResult(111, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor("the alarm set", () -> detail.isFinishing());
        assertEquals("131", RingtonePreferences.getInstance().getString("key_save_alarm"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void refusedPermissionAndAFailedFetchSetNothing() throws Exception {
        DetailActivity detail = openDetail(4);
        detail.findViewById(R.id.icon_set_notification).performClick();
        // Refusing in the confirm dialog ends with the reject toast and sets nothing.
        launch(DialogPermissionConfirm.class, nextStarted()).findViewById(R.id.btn_no).performClick();
        advance(10);
        assertEquals(detail.getString(R.string.permission_reject), ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(PERMISSIONS);
        // With permissions granted but the backend down, the fetch fails: the permission_denied
        // toast shows, the screen stays open, the preference stays empty and no default
        // notification sound is set.
        Backend.down();
        detail.findViewById(R.id.icon_set_notification).performClick();
        waitFor("the failure", () -> detail.getString(R.string.permission_denied).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(detail.isFinishing());
        assertEquals("", RingtonePreferences.getInstance().getString("key_save_notifi"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION));

        // Once the storage answers again, the next try fetches the whole file.
        Backend.up();
        detail.findViewById(R.id.icon_set_notification).performClick();
        waitFor("the notification sound set", () -> detail.isFinishing());
        // Media row 1 must now point to a non-empty file.
        assertTrue(new File(mediaStore().rows.get(1L).getAsString("_data")).length() > 0);
        assertEquals("131", RingtonePreferences.getInstance().getString("key_save_notifi"));
    }

    @Test
    public void downloadSavesTheFileListsItReportsItAndOpensTheProfileFirst() throws Exception {
        DetailActivity detail = openDetail(3);
        detail.findViewById(R.id.icon_set_download).performClick();
        // The button text switches to downloading right after the click, before the fetch has
        // finished.
        assertEquals(detail.getString(R.string.downloading), text(detail, R.id.text_set_online));
        waitFor("the download", () -> detail.isFinishing());
        settle();

        // One entry is in the downloaded list, and its file exists on disk.
        assertEquals(1, Commons.dataDownloaded().size());
        assertTrue(new File(Commons.dataDownloaded().get(0).getFile()).exists());
        assertEquals(detail.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // The backend is told of the download once, under Silly Whistle's id.
        assertEquals(1, arrived("/download/138").size());
        // Being the first download, it also opens the profile screen and stores false under
        // FirstDownload; the read defaults to true, so an unwritten flag would fail.
        Intent profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertFalse(RingtonePreferences.getInstance().getBoolean("FirstDownload", true));
    }

    @Test
    public void favoriteIsAddedAtTheFrontAndRemoved() throws Exception {
        DetailActivity detail = openDetail(4);
        detail.findViewById(R.id.icon_set_favorite).performClick();
        settle();
        // The new favorite sits at index 0, and the button turns into remove with the delete icon.
        assertEquals("Highway Run", Commons.getRingtoneFavorite(app()).get(0).getName());
        assertEquals(detail.getString(R.string.remove_favorite), text(detail, R.id.text_set_favorite));
        assertEquals(R.drawable.icon_delete_favorite, iconOf(detail.findViewById(R.id.icon_set_favorite)));
        assertEquals(detail.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast());
        // The like is reported once, for id 131.
        assertEquals(1, arrived("/like/131").size());

        // The text under the icon removes the favorite too, which leaves the favorites empty.
        detail.findViewById(R.id.text_set_favorite).performClick();
        assertTrue(Commons.getRingtoneFavorite(app()).isEmpty());
        assertEquals(detail.getString(R.string.add_favorite), text(detail, R.id.text_set_favorite));
        assertEquals(detail.getString(R.string.unfavorite_success), ShadowToast.getTextOfLatestToast());

        // Equality, which favorites rest on, follows the url: a clone, a copy read without its code
        // and a url whose hash is negative all match, and hash alike.
        Gson gson = new Gson();
        Ringtone summer = Ringtone.newRingtone("1", "Summer Breeze", "pop/summer_breeze.mp3");
        // The Gson copy holds only the url, with no id or name.
        assertEquals(1, new HashSet<>(Arrays.asList(summer, summer.clone(),
                gson.fromJson("{\"url\":\"pop/summer_breeze.mp3\"}", Ringtone.class))).size());
        assertTrue(summer.clone().equals(summer));
        Ringtone highway = Ringtone.newRingtone("131", "Highway Run", "rock/highway_run.mp3");
        assertTrue(highway.equals(gson.fromJson("{\"url\":\"rock/highway_run.mp3\"}", Ringtone.class)));
    }

    @Test
    public void deleteOfADownloadedRingtoneAsksThenRemovesItsFileAndRowAndTheHomeListStreamsIt() throws Exception {
        // downloaded() records Highway Run as downloaded, and the media store row with its path is
        // the row the delete must remove.
        File file = downloaded("131", "Highway Run", "rock/highway_run.mp3");
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        mediaStore().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        DetailActivity detail = openDetail(4);
        // An already downloaded ringtone hides its download button.
        assertEquals(View.GONE, detail.findViewById(R.id.icon_set_download).getVisibility());
        // The storage permission is asked first; once granted, the delete goes on.
        detail.findViewById(R.id.icon_delete).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app()).grantPermissions(PERMISSIONS);
        detail.onRequestPermissionsResult(111, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the confirm dialog appear, and its positive button performs
        // the delete.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(10);

        // The file, its media store row and the downloaded entry all go, and the screen closes.
        assertFalse(file.exists());
        assertTrue(mediaStore().rows.isEmpty());
        assertTrue(Commons.dataDownloaded().isEmpty());
        assertEquals(detail.getString(R.string.delete_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        // The home list no longer marks row 4 as downloaded, and its icon is back to normal.
        assertEquals(R.drawable.icon_normal, iconOf(row(home, 4)));
    }
}
