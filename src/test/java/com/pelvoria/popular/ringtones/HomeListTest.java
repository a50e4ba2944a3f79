/*
 * Exercises the home list's inline player. It covers the downloaded mark on rows, play, pause and
 * resume by tapping, switching rows, and playing a local file or the stream. It also covers
 * retrying a slow stream on the other storage, the progress bar, the limit after which a tap opens
 * the detail screen, and the offline dialog. Playback is checked through the shadow MediaPlayer's
 * state and data source, and through RingtonePlayer's position, which holds the id of the ringtone
 * being played.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * The home list is the server's default list here: Silly Whistle, Highway Run, Spring Rain,
 * Neon Nights ... from row 3 on.
 */
public class HomeListTest extends AppTest {
    /**
     * Base URL of the first storage; a streamed ringtone plays from this URL followed by its
     * relative url.
     */
    private static final String STORAGE = "http://storage.example/OT/ringstorage/";

    @Test
    public void homeListMarksTheDownloadedRingtones() throws Exception {
        // downloaded() records Highway Run as downloaded before the app starts.
        downloaded("131", "Highway Run", "rock/highway_run.mp3");
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        assertEquals("Highway Run", rowName(list, 4));
        assertEquals(R.drawable.icon_download_status, iconOf(row(list, 4)));
        assertEquals(R.drawable.icon_normal, iconOf(row(list, 3)));
        // Row 0 comes before the ringtones and has no status icon at all.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.icon_list_ringtone_status).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTappingAgainPausesAndResumes() throws Exception {
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.listview_ringtone);
        // A tap starts the stream from the first storage and shows the row's progress bar; the
        // position becomes the ringtone's id, 138.
        View row = tapRow(list, 3);
        waitFor("playing", () -> playerIcon() == R.drawable.icon_playing
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(playing(STORAGE + "funny/silly_whistle.mp3"));
        assertEquals(138, RingtonePlayer.getInstance().getPos());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.progressBarTimeRingDetail).getVisibility());

        tapRow(list, 3);
        waitFor("paused", () -> playerIcon() == R.drawable.icon_pause
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.PAUSED);
        tapRow(list, 3);
        waitFor("playing again", () -> playerIcon() == R.drawable.icon_playing
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(playing(STORAGE + "funny/silly_whistle.mp3"));

        // Leaving the screen pauses playback.
        leave(main);
        waitFor("paused on leaving", () -> shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.PAUSED);
    }

    @Test
    public void anotherRowRestartsThePlayerAndADownloadedOnePlaysItsFile() throws Exception {
        File file = downloaded("131", "Highway Run", "rock/highway_run.mp3");
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        tapRow(list, 3);
        waitFor("the first row", () -> playerIcon() == R.drawable.icon_playing);
        // A paused player takes the downloaded file too, and keeps it. Like a phone's, the media
        // player refuses a new source unless it was reset.
        shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        tapRow(list, 3);
        waitFor("paused", () -> shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.PAUSED);
        // Moving to another row replaces the paused source with Highway Run's downloaded file, and
        // that file must still exist afterwards.
        tapRow(list, 4);
        waitFor("the second row", () -> RingtonePlayer.getInstance().getPos() == 131
                && playing(DataSource.toDataSource(app(), Uri.fromFile(file))));
        waitFor("the second row playing", () -> playerIcon() == R.drawable.icon_playing
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(file.exists());
    }

    @Test
    public void aLocalFileThatFailsIsDeletedAndStreamed() throws Exception {
        File file = downloaded("131", "Highway Run", "rock/highway_run.mp3");
        // Makes setting the local file as the source throw, so the player must delete that file
        // and stream the ringtone instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.fromFile(file)), new IOException("bad file"));
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        tapRow(list, 4);
        waitFor("streaming", () -> playing(STORAGE + "rock/highway_run.mp3"));
        assertFalse(file.exists());
    }

    /**
     * Silly Whistle's stream from the first storage takes a minute to prepare.
     */
    private static void slowFirstStorage() {
        final DataSource slow = DataSource.toDataSource(STORAGE + "funny/silly_whistle.mp3");
        // Every source reports a 30 s duration; only Silly Whistle's first-storage stream takes 60
        // s to prepare, and the others are ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, source.equals(slow) ? 60000 : 0));
    }

    @Test
    public void aStreamThatPreparesTooLongIsRetriedOnTheOtherStorageAndPlays() throws Exception {
        slowFirstStorage();
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        tapRow(list, 3);
        // 10.5 s is far short of the 60 s preparation, so playback can only start from a retry on
        // the STORAGE_FAILED storage.
        advance(10500);
        waitFor("the retried stream playing", () -> playing(URLBuilder.STORAGE_FAILED + "funny/silly_whistle.mp3")
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void aRowLeftWhilePreparingDoesNotStopTheNextOneLater() throws Exception {
        slowFirstStorage();
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        tapRow(list, 3);
        // Row 4 is tapped while row 3 still prepares; moving the clock past the point where row 3
        // would be retried must leave Highway Run's stream playing.
        tapRow(list, 4);
        waitFor("the second row playing", () -> shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        advance(10500);
        settle();
        assertTrue(playing(STORAGE + "rock/highway_run.mp3"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer()).getState());
    }

    @Test
    public void withoutThePlayHandlerTheProgressFollowsThePosition() throws Exception {
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        // With play_handler turned off, the progress follows the player's position; after the
        // first update it must be above 0 and below 50.
        RingtonePreferences.getInstance().putValue("play_handler", false).clearKeepValues();
        ProgressBar progress = tapRow(list, 3).findViewById(R.id.progressBarTimeRingDetail);
        waitFor("the progress", () -> progress.getProgress() > 0);
        assertTrue(progress.getProgress() < 50);
    }

    @Test
    public void pastMaxListenATapOpensTheDetailScreenPlaying() throws Exception {
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        // The configuration allows three plays in the list, with interstitials.
        for (int position = 3; position <= 5; position++) {
            // These are the ids of rows 3 to 5, in order, and each is checked after its tap.
            final int id = Integer.parseInt(new String[]{"138", "131", "124"}[position - 3]);
            tapRow(list, position);
            waitFor("playing", () -> RingtonePlayer.getInstance().getPos() == id && playerIcon() == R.drawable.icon_playing);
        }
        // The fourth tap, past the limit, opens DetailActivity with isPlay set and the row's
        // ringtone, id 117, as JSON in KeyRingtone.
        tapRow(list, 6);
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isPlay", false));
        assertTrue(detail.getStringExtra("KeyRingtone").contains("\"id\":\"117\""));
    }

    @Test
    public void withoutNetworkTheDialogAsksForItThenAToastDoes() throws Exception {
        offline();
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.listview_ringtone);
        // Offline, the list falls back to its bundled ringtones, with Summer Breeze at row 3.
        assertEquals("Summer Breeze", rowName(list, 3));
        Intent dialog = nextStarted();
        assertEquals(DialogRequireInternet.class.getName(), dialog.getComponent().getClassName());
        DialogRequireInternet require = launch(DialogRequireInternet.class, dialog);
        // Yes opens the system settings and closes the dialog.
        require.findViewById(R.id.btn_yes).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        assertTrue(require.isFinishing());

        // After the dialog, further offline checks show a toast instead; five checks and 10 ms of
        // clock leave the connect-network toast as the latest one.
        for (int i = 0; i < 5; i++) {
            InternetChecker.isNetworkConnected(main, true);
        }
        advance(10);
        assertEquals(main.getString(R.string.msg_toast_connect_network), ShadowToast.getTextOfLatestToast());
    }
}
