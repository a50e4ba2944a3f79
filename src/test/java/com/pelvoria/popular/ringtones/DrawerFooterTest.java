/*
 * Checks the navigation drawer entries and the footer tabs of the main screens. pick opens the
 * drawer, selects an item through onNavigationItemSelected, checks that the drawer closed, and
 * returns the intent the item started. The tests then inspect that intent for its target, link or
 * extras. The reset tests seed a media store row and the defaultRingtoneURI preference, so that
 * confirming the reset can be checked against RingtoneManager's default ringtone.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DrawerFooterTest extends AppTest {

    /**
     * The 500 ms advances let the drawer open and close on the Robolectric clock; the item goes
     * straight to the activity's listener instead of through a tap on the menu view.
     */
    private static Intent pick(BaseActivity activity, int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        advance(500);
        NavigationView menu = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(menu.getMenu().findItem(item));
        advance(500);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return nextStarted();
    }

    /**
     * Inserts an audio row into the external media store and returns its content URI, the value
     * the reset must restore.
     */
    private static Uri ringtoneRow() {
        ContentValues row = new ContentValues();
        row.put("_data", "/sdcard/Ringtones/ring_old.mp3");
        row.put("mime_type", "audio/mp3");
        return mediaStore().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Test
    public void drawerItemsOpenTheirLinksAndScreens() throws Exception {
        MainActivity main = startApp();
        assertEquals("https://privacy.example/policy", pick(main, R.id.privacy_policy).getDataString());
        Intent rate = pick(main, R.id.vote_app);
        // The rate item opens the store page for this package and also sets dontshowagain.
        assertTrue(rate.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.pelvoria.popular.ringtones"));
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain"));
        assertEquals(UserActivity.class.getName(), pick(main, R.id.my_download).getComponent().getClassName());
        assertEquals(RequestRingtoneActivity.class.getName(), pick(main, R.id.request_ringtone).getComponent().getClassName());
        Intent chooser = pick(main, R.id.contact_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, which carries the contact address in EXTRA_EMAIL.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"contact@ringtones.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void resetAsksThenRestoresTheSavedDefaults() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        Uri old = ringtoneRow();
        // The saved default is the old row; confirming the reset must make it the default ringtone
        // again.
        RingtonePreferences.getInstance().putValue("defaultRingtoneURI", old.toString());
        MainActivity main = startApp();
        Intent confirm = pick(main, R.id.reset_ringtone);
        assertEquals(DialogConfirmResetRingtone.class.getName(), confirm.getComponent().getClassName());
        launch(DialogConfirmResetRingtone.class, confirm).findViewById(R.id.btn_yes).performClick();
        advance(10);
        assertEquals(old, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
        assertEquals(main.getString(R.string.reset_ringtone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetWithoutPermissionsAsksForThemFirst() throws Exception {
        Uri old = ringtoneRow();
        RingtonePreferences.getInstance().putValue("defaultRingtoneURI", old.toString());
        MainActivity main = startApp();
        // Without permissions, the yes click leads to DialogPermissionConfirm and leaves the
        // default ringtone unset.
        launch(DialogConfirmResetRingtone.class, pick(main, R.id.reset_ringtone)).findViewById(R.id.btn_yes).performClick();
        advance(10);
        assertEquals(DialogPermissionConfirm.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // A result with code 111 and grant code 0, which is PERMISSION_GRANTED, resumes the reset
        // at once: the default is restored without moving the clock.
        main.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(old, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void footerTabsSwitchScreensWithTheirSlideAndMarkTheActiveOne() throws Exception {
        MainActivity main = startApp();
        // performClick returns false when no click listener is set, so the home icon does nothing
        // on the home screen itself, while the category icon does.
        assertFalse(main.findViewById(R.id.icon_home_action).performClick());
        assertTrue(main.findViewById(R.id.icon_category_action).performClick());
        ShadowActivity.IntentForResult category = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CategoryActivity.class.getName(), category.intent.getComponent().getClassName());
        // The enter animation is read from the options bundle of the start, under the platform's
        // animEnterRes key.
        assertEquals(R.anim.show_activity, category.options.getInt("android:activity.animEnterRes"));

        CategoryActivity categories = launch(CategoryActivity.class, category.intent);
        // On the category screen, its own icon shows the active drawable and the home underline is
        // hidden.
        assertEquals(R.drawable.icon_category_active, iconOf(categories.findViewById(R.id.icon_category_action)));
        assertEquals(View.INVISIBLE, categories.findViewById(R.id.home_underline).getVisibility());
        categories.findViewById(R.id.icon_more_app_action).performClick();
        MoreAppActivity more = launch(MoreAppActivity.class, shadowOf(categories).getNextStartedActivityForResult().intent);
        more.findViewById(R.id.icon_profile_action).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(UserActivity.class.getName(), profile.intent.getComponent().getClassName());
        // Going to profile uses the reverse slide; CLEAR_TOP is checked by masking, so other flags
        // may also be set.
        assertEquals(R.anim.show_activity_reverse, profile.options.getInt("android:activity.animEnterRes"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, profile.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
