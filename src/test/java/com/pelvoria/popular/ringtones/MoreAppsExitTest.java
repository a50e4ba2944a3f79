package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import org.junit.Test;
import org.pelvoria.apprater.AppRater;
import org.pelvoria.apprater.RateUtils;
import org.pelvoria.apprater.model.RaterModel;
import org.pelvoria.apprater.request.DownloadImageTask;
import org.pelvoria.apprater.request.LoadImageInfo;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MoreAppsExitTest extends AppTest {

    /**
     * The dialog shown that holds the view.
     */
    private static Dialog shownDialog(int viewId) throws Exception {
        // A one-element array carries the match out of the lambda, because a lambda cannot assign
        // a local variable.
        final Dialog[] shown = new Dialog[1];
        waitFor("the dialog", () -> {
            // Every shown dialog is scanned on each check, and a later match overwrites an earlier
            // one, so the dialog found is the last showing one that holds the view.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                    shown[0] = dialog;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static AppRater rater(MainActivity main) {
        // The builder is given the app's own more-apps URL, storage and shared preferences, so the
        // prompt reads and writes the same "dontshowagain" and "timeLive" keys the tests assert
        // on.
        return AppRater.newAppRate(RaterModel.newRaterModel().context(main)
                .moreAppUrl(URLBuilder.getInstance().moreApps().url())
                .sharedPreferences(RingtonePreferences.getInstance().getSharedPreferences())
                .storeData(URLBuilder.getInstance().getStorage()));
    }

    @Test
    public void moreAppsShowsTheServersAppsAndATapOpensTheStoreAndReportsIt() throws Exception {
        startApp().findViewById(R.id.icon_more_app_action).performClick();
        MoreAppActivity more = launch(MoreAppActivity.class, nextStarted());
        GridView grid = more.findViewById(R.id.list_moreApp);
        // Row views are built from the adapter only after the server's list has filled it with
        // exactly three apps.
        waitFor("the apps", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        View app = grid.getAdapter().getView(0, null, grid);
        assertEquals("Live Wallpapers", ((TextView) app.findViewById(R.id.txt_nameMoreApp)).getText());
        ImageView icon = app.findViewById(R.id.img_moreApp);
        waitFor("the icon", () -> icon.getDrawable() instanceof BitmapDrawable);
        // The icon counts as loaded only once it is a `BitmapDrawable` and its file was asked for
        // under the storage path.
        assertFalse(backend.requests("/ringstorage/icons/wallpapers.png").isEmpty());

        app.findViewById(R.id.btn_install).performClick();
        // The install button opens the store page of the listed package with a referrer parameter
        // appended.
        assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.pelvoria.wallpapers&referrer="));
        settle();
        // `settle` comes first so that the click report has reached the backend before its "advid"
        // is read.
        assertEquals("7", arrived("/rest/clickadvertis").get(0).get("advid"));
    }

    @Test
    public void theFirstExitShowsThePopupWithMoreAppsAndYesCloses() throws Exception {
        MainActivity main = startApp();
        // On the first open, back shows the popup with the app grid rather than the rating screen.
        main.onBackPressed();
        Dialog popup = shownDialog(R.id.gridview);
        GridView grid = popup.findViewById(R.id.gridview);

        assertEquals(3, grid.getAdapter().getCount());
        // The home loading indicator must already be hidden while the popup is up.
        assertEquals(View.GONE, main.findViewById(R.id.progress_loading_home).getVisibility());

        popup.findViewById(R.id.btn_yes).performClick();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.thanks_for_use), ShadowToast.getTextOfLatestToast());
        // "FirstOpen" turns false only after the activity is destroyed, so the flag is read after
        // `destroy`.
        destroy(main);
        assertFalse(RingtonePreferences.getInstance().getBoolean("FirstOpen", true));
    }

    @Test
    public void noOnThePopupKeepsTheApp() throws Exception {
        MainActivity main = startApp();
        main.onBackPressed();
        shownDialog(R.id.gridview).findViewById(R.id.btn_no).performClick();
        assertFalse(main.isFinishing());
        // "No" only dismisses the popup, so a second back press must show it again.
        main.onBackPressed();
        assertTrue(shownDialog(R.id.gridview).isShowing());
    }

    @Test
    public void laterExitsAskForARatingThenFeedbackWhichIsSent() throws Exception {
        // With "FirstOpen" false, back starts `DialogExitActivity` instead of showing the popup.
        RingtonePreferences.getInstance().putBoolean("FirstOpen", false);
        MainActivity main = startApp();
        main.onBackPressed();
        Intent ask = nextStarted();
        assertEquals(DialogExitActivity.class.getName(), ask.getComponent().getClassName());
        DialogExitActivity exit = launch(DialogExitActivity.class, ask);
        // Declining the rating turns the screen into the feedback form and changes its message to
        // the rate title.
        exit.findViewById(R.id.btn_rate_no).performClick();
        assertEquals(View.VISIBLE, exit.findViewById(R.id.feedbackForm).getVisibility());
        assertEquals(exit.getString(R.string.rate_title), ((TextView) exit.findViewById(R.id.txtMessageDialog)).getText());
        ((EditText) exit.findViewById(R.id.feedbackForm)).setText("More piano ringtones please");
        exit.findViewById(R.id.btn_rate_send).performClick();
        assertTrue(exit.isFinishing());
        // Sending the feedback sets the static `MainActivity.onExit` as well as finishing the exit
        // screen.
        assertTrue(MainActivity.onExit);
        settle();
        assertEquals("More piano ringtones please", arrived("/rest/feedback").get(0).get("content"));
        // Sending feedback also sets "dontshowagain", just as rating does in the next test.
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain"));
    }

    @Test
    public void yesOnTheRatingOpensThisAppsStorePage() throws Exception {
        RingtonePreferences.getInstance().putBoolean("FirstOpen", false);
        MainActivity main = startApp();
        main.onBackPressed();
        DialogExitActivity exit = launch(DialogExitActivity.class, nextStarted());
        exit.findViewById(R.id.btn_rate_yes).performClick();
        // Agreeing to rate opens the store page of this app's own package.
        assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.pelvoria.popular.ringtones"));
        assertTrue(exit.isFinishing());
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain"));
        // Once rated, the exit shows the popup again.
        destroy(exit);
        main.onBackPressed();
        assertTrue(shownDialog(R.id.gridview) != null);
    }

    @Test
    public void theRatingPromptOpensTheStoreAboveThreeAndAHalfStars() throws Exception {
        MainActivity main = startApp();
        rater(main).showRateAlertDialog();
        Dialog rating = shownDialog(R.id.ratingBar);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5f);
        assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.pelvoria.popular.ringtones"));
        assertTrue(main.isFinishing());
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain"));
    }

    @Test
    public void laterBringsTheRatingBackOnlyAfterFiveDays() throws Exception {
        MainActivity main = startApp();
        rater(main).showRateAlertDialog();
        shownDialog(R.id.btn_later_yes).findViewById(R.id.btn_later_yes).performClick();
        // "Later" stores "dontshowagain" as true, which hides the rating prompt for now.
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain"));

        rater(main).showRateAlertDialog();
        // While the prompt is hidden, the same call shows the more-apps popup instead.
        assertTrue(shownDialog(R.id.gridview) != null);
        // "Later" was six days ago.
        RingtonePreferences.getInstance().putValue("timeLive", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
        // The first call after the wait has passed only clears "dontshowagain", so a second call
        // is needed before the rating bar shows again.
        rater(main).showRateAlertDialog();
        assertFalse(RingtonePreferences.getInstance().getBoolean("dontshowagain"));
        rater(main).showRateAlertDialog();
        assertTrue(shownDialog(R.id.ratingBar) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAppIconThatDoesNotDecodeIsNotCached() throws Exception {
        startApp();
        ImageView icon = new ImageView(app());
        // The task downloads into the "apps" cache folder, and the same folder is checked below.
        DownloadImageTask.newDownloadImageTask(LoadImageInfo.newLoadImageInfo(app(), icon).packageName("apps"))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URLBuilder.getInstance().getStorage() + "icons/broken.jpg");
        settle();
        // Exactly one request shows that the broken icon was fetched once.
        assertEquals(1, backend.requests("/icons/broken.jpg").size());
        // A failed decode must leave no file in the cache, so a later load fetches the icon again.
        assertFalse(new File(RateUtils.dirCache(app(), "images", "apps"), "broken.jpg").exists());
    }
}
