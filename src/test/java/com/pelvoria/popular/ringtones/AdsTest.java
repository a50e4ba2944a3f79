/*
 * Checks which banner networks a category screen builds for each ads style stored in preferences,
 * online and offline. It also checks that going back from a detail screen through the interstitial
 * still closes that screen. Each screen opens after startApp has loaded the server configuration,
 * then gets 100 ms of main-looper time to set up its ads.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTest {

    /**
     * A screen with ads, opened once the server's configuration is in and the ads type is set.
     */
    private static CategoryActivity screenWithAds(String adsType) throws Exception {
        RingtonePreferences.getInstance().putValue("STYLE_ADS", adsType).clearKeepValues();
        CategoryActivity screen = launch(CategoryActivity.class, new Intent());
        advance(100);
        return screen;
    }

    private static int facebookBanners(BaseAdsActivity screen) {
        // The container's child count is taken as the number of Facebook banners shown.
        return ((ViewGroup) screen.findViewById(R.id.adViewContainer)).getChildCount();
    }

    @Test
    public void bannersFallBackToTheOtherNetworkUnlessTheTypeForbidsIt() throws Exception {
        startApp();
        CategoryActivity admobOnly = screenWithAds("admob_validate");
        assertNotNull(admobOnly.mAdView);
        assertEquals(0, facebookBanners(admobOnly));

        // fb_validate gives only the Facebook banner, and a second onAds call must not add another
        // one.
        CategoryActivity facebookOnly = screenWithAds("fb_validate");
        assertNull(facebookOnly.mAdView);
        assertEquals(1, facebookBanners(facebookOnly));
        facebookOnly.onAds();
        assertEquals(1, facebookBanners(facebookOnly));
        assertEquals(View.GONE, facebookOnly.findViewById(R.id.layout_gms_ads).getVisibility());

        // only_admob is expected to build a Facebook banner beside the AdMob view as well.
        CategoryActivity admobFirst = screenWithAds("only_admob");
        assertTrue(admobFirst.isInitAdmob);
        assertNotNull(admobFirst.mAdView);
        assertEquals(1, facebookBanners(admobFirst));

        // Two screens in a row with random must pick different networks, and the second keeps
        // layout_ad hidden.
        CategoryActivity first = screenWithAds("random");
        CategoryActivity second = screenWithAds("random");
        assertTrue(first.isInitAdmob != second.isInitAdmob);
        assertEquals(View.GONE, second.findViewById(R.id.layout_ad).getVisibility());

        // Without a network no banner is built and the ad area stays hidden, while the analytics
        // log still records the screen.
        offline();
        CategoryActivity offline = screenWithAds("random");
        assertEquals(View.GONE, offline.findViewById(R.id.layout_ad).getVisibility());
        assertNull(offline.mAdView);
        assertEquals(0, facebookBanners(offline));
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("CategoryActivity"));
    }

    @Test
    public void theInterstitialShowsNothingAndTheDetailScreenStillCloses() throws Exception {
        ListView list = startApp().findViewById(R.id.listview_ringtone);
        assertTrue(RingtonePreferences.getInstance().isSupportInter());
        // Row 3's detail button starts DetailActivity, and the intent it fired is launched as the
        // system would launch it.
        row(list, 3).findViewById(R.id.btn_click_detail).performClick();
        DetailActivity detail = launch(DetailActivity.class, nextStarted());
        detail.onBackPressed();
        // Back does not finish the screen at once; it closes only after the main looper runs,
        // which waitFor drives.
        assertFalse(detail.isFinishing());
        waitFor("the detail screen to close", () -> detail.isFinishing());
    }
}
