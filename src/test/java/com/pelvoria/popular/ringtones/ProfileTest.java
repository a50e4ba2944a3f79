/*
 * Tests the profile screen: the name and avatar editor, the download and favorite counts, and the
 * two tabs that list those ringtones and play them. Each test first puts one download and one
 * favorite in place, opens the profile from the main screen's action, and reads views and
 * preferences. The avatar is chosen through a document picker whose result is fed back with a real
 * 8×8 PNG file, so the decode and the persisted URI permission can be checked.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

public class ProfileTest extends AppTest {

    private static UserActivity openProfile() throws Exception {
        // The profile opens as a separate activity from the main screen's action icon.
        startApp().findViewById(R.id.icon_profile_action).performClick();
        Intent profile = nextStarted();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        return launch(UserActivity.class, profile);
    }

    private static void oneDownloadAndOneFavorite() throws Exception {
        // `downloaded` and `saveRingtoneFavorite` each store one ringtone, so the counts below are
        // both "1".
        downloaded("131", "Highway Run", "rock/highway_run.mp3");
        Commons.saveRingtoneFavorite(app(), Collections.singletonList(Ringtone.newRingtone("138", "Silly Whistle",
                "funny/silly_whistle.mp3")));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileEditsNameAndAvatarAndCountsDownloadsAndFavorites() throws Exception {
        oneDownloadAndOneFavorite();
        UserActivity user = openProfile();
        assertEquals(user.getString(R.string.your_name), text(user, R.id.name_user));
        // Before any edit, the name is the placeholder string and the avatar is the default
        // drawable.
        assertEquals(R.drawable.avatar_user, iconOf(user.findViewById(R.id.avatar)));
        assertEquals("1", text(user, R.id.count_download_user));
        assertEquals("1", text(user, R.id.count_favorite_user));
        assertEquals(View.VISIBLE, user.findViewById(R.id.profile_underline).getVisibility());

        user.findViewById(R.id.avatar).performClick();
        assertEquals(View.VISIBLE, user.findViewById(R.id.container_edit).getVisibility());
        user.findViewById(R.id.imageAvatarEdit).performClick();
        // The editor's image button starts a document picker for a result, restricted to image
        // types.
        Intent picker = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        File image = new File(app().getCacheDir(), "me.png");
        // A real PNG is written so that decoding the picked avatar gives a drawable.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result carries the file URI, as a document provider would.
        shadowOf(user).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ((EditText) user.findViewById(R.id.name_edit)).setText("Mia");
        user.findViewById(R.id.saveAction).performClick();

        assertEquals("Mia", text(user, R.id.name_user));
        // "NAMEUSER" and "AVATARUSER" keep the edit, and the avatar is stored as the URI string.
        assertEquals("Mia", RingtonePreferences.getInstance().getString("NAMEUSER"));
        assertEquals(Uri.fromFile(image).toString(), RingtonePreferences.getInstance().getString("AVATARUSER"));
        // The picked URI must be taken as a persisted permission so the avatar can still be read
        // after a restart.
        assertEquals(Uri.fromFile(image), user.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(((ImageView) user.findViewById(R.id.avatar)).getDrawable() != null);
        // Saving closes the editor.
        assertEquals(View.GONE, user.findViewById(R.id.container_edit).getVisibility());
    }

    @Test
    public void anEmptyNameKeepsTheOldOneAndBackClosesTheEditorFirst() throws Exception {
        RingtonePreferences.getInstance().putValue("NAMEUSER", "Mia");
        UserActivity user = openProfile();
        user.findViewById(R.id.avatar).performClick();
        // Saving with the name field left empty keeps the stored name and shows a toast instead.
        user.findViewById(R.id.saveAction).performClick();
        assertEquals("Don't Change Name", ShadowToast.getTextOfLatestToast());
        assertEquals("Mia", text(user, R.id.name_user));

        user.findViewById(R.id.avatar).performClick();
        // The first back press closes only the open editor, and the second leaves for the main
        // screen.
        user.onBackPressed();
        assertEquals(View.GONE, user.findViewById(R.id.container_edit).getVisibility());
        user.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theTabsListDownloadsAndFavoritesAndTheirRowsPlay() throws Exception {
        oneDownloadAndOneFavorite();
        UserActivity user = openProfile();
        ListView list = user.findViewById(R.id.list_data_user);
        Button downloads = user.findViewById(R.id.download_user);
        Button favorites = user.findViewById(R.id.favorite_user);
        assertEquals("Highway Run", rowName(list, 0));
        // The downloads tab opens first and has the selected background.
        assertEquals(R.drawable.bg_btn_user_selected, shadowOf(downloads.getBackground()).getCreatedFromResId());

        favorites.performClick();
        assertEquals("Silly Whistle", rowName(list, 0));
        assertEquals(R.drawable.bg_btn_user_selected, shadowOf(favorites.getBackground()).getCreatedFromResId());
        // Switching tabs gives the other button the plain text colour.
        assertEquals(user.getColor(R.color.colorText), downloads.getCurrentTextColor());
        tapRow(list, 0);
        waitFor("playing", () -> playerIcon() == R.drawable.icon_playing
                && shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
        // Rows play from the storage URL built from the ringtone's path.
        assertTrue(playing("http://storage.example/OT/ringstorage/funny/silly_whistle.mp3"));

        // A download that ends meanwhile, from the detail screen of a favorite, leaves the tab as it is.
        row(list, 0).findViewById(R.id.btn_click_detail).performClick();
        // Each listener registered by the list adapter gets the "UpdateDownload" event, as if the
        // download had finished meanwhile.
        for (EventListener<Ringtone> listener : ListRingtoneAdapter.getUpdateEventListeners()) {
            listener.onEvent(new Event<>("UpdateDownload", Commons.dataDownloaded().get(0)));
        }
        // The favorites tab still shows its own row, so the event must not switch the list to
        // downloads.
        assertEquals("Silly Whistle", rowName(list, 0));
    }
}
