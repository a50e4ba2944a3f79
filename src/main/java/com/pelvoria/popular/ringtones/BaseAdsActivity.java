/*
 * Adds a banner ad to subclass screens. Each resume calls onAds, which chooses Admob or Facebook
 * from preferences when online, or hides the ad area when offline. Each network's failure handler
 * falls back to the other unless the stored ads type enforces one, and isInitAdmob, which records
 * which network onAds started with, stops the two from bouncing back and forth. Views are looked
 * up on the first onAds call, and offAds destroys both ad views when the screen is destroyed.
 */
package com.pelvoria.popular.ringtones;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.pelvoria.popular.ringtones.ads.InterstitialManager;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

public abstract class BaseAdsActivity extends BaseActivity {
    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected View mLayoutAd = null;
    protected ViewGroup mLayoutContain;
    protected com.facebook.ads.AdView mAdviewFace = null;
    protected AdSize adSize = null;
    /**
     * Set once the Admob listener is attached so repeated resumes do not replace it; offAds clears
     * it.
     */
    protected boolean isAddAdmob = false;
    protected boolean isInitAdmob = false;

    protected void initAds() {
        mLayoutAd = findViewById(R.id.layout_ad);
        mLayoutAdmob = findViewById(R.id.layout_gms_ads);
        mLayoutContain = findViewById(R.id.adViewContainer);
    }

    /**
     * Hides the Facebook container first; layout_gms_ads must contain ad_detail, since mAdView is
     * used without a null check.
     */
    private void initAdViewAdmob() {
        if (mLayoutContain != null)
            mLayoutContain.setVisibility(View.GONE);
        if (mLayoutAdmob != null) {
            mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
            if (!isAddAdmob) {
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Fall back to Facebook unless Admob is enforced
                        String typeAds = RingtonePreferences.getInstance().getAdsType();
                        // Falls back only when Admob was onAds's first choice, so an Admob load
                        // that was itself a fallback does not hand back to Facebook again.
                        if(isInitAdmob && !typeAds.equals(InterstitialManager.ADMOB_VALIDATE)) {
                            initAdViewFacebook();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        // Shows the outer ad area and the Admob layout only after a successful
                        // load.
                        mLayoutAd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
            }
            mAdView.loadAd(InterstitialManager.buildAdRequest());
        }
    }

    private void initAdViewFacebook() {
        if (mLayoutAdmob != null) {
            mLayoutAdmob.setVisibility(View.GONE);
        }
        // onAds runs on every resume, so the previous Facebook view is destroyed and taken out
        // of its container before a new one is created.
        if (mAdviewFace != null) {
            // Both the destroy and the remove run before the null check on mLayoutContain, so a
            // created Facebook view implies the container was found.
            mAdviewFace.destroy();
            mLayoutContain.removeView(mAdviewFace);
        }

        if (mLayoutContain != null) {
            mAdviewFace = new com.facebook.ads.AdView(this, this.getString(R.string.fb_ad_banner_unit_id), getFbAdSize());
            mAdviewFace.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Fall back to Admob unless Facebook is enforced
                    String typeAds = RingtonePreferences.getInstance().getAdsType();
                    // Mirrors the Admob handler: it falls back only when Facebook was onAds's
                    // first choice.
                    if(!isInitAdmob && !InterstitialManager.FB_VALIDATE.equals(typeAds)) {
                        initAdViewAdmob();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    mLayoutAd.setVisibility(View.VISIBLE);
                    mLayoutContain.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            mLayoutContain.addView(mAdviewFace);
            mAdviewFace.loadAd();
        }
    }

    private AdSize getFbAdSize() {
        if (adSize == null) {
            // The screen height is taken in dp. For example, 1920 px at density 3.0 is 640 dp,
            // which gets the 50-high banner; 2560 px at 3.5 is about 731 dp, which gets 90. The
            // result is cached after the first call.
            float density = this.getResources().getDisplayMetrics().density;
            float heightDp = this.getResources().getDisplayMetrics().heightPixels / density;
            if (heightDp <= 640) {
                adSize = AdSize.BANNER_HEIGHT_50;
            } else {
                adSize = AdSize.BANNER_HEIGHT_90;
            }
        }
        return adSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        onAds();
    }

    /**
     * initAds runs again on each call until layout_ad is found; while offline, mLayoutAd is hidden
     * without a null check, so the layout must contain layout_ad.
     */
    public void onAds() {
        if (mLayoutAd == null) {
            initAds();
        }
        if (InternetChecker.isNetworkConnected(this)) {
            if (RingtonePreferences.getInstance().isShowAdmob()) {
                isInitAdmob = true;
                initAdViewAdmob();
            } else {
                isInitAdmob = false;
                initAdViewFacebook();
            }
        } else {
            mLayoutAd.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing isAddAdmob lets a later load attach the Admob listener again; the ad area is made
     * INVISIBLE, so it keeps its space in the layout.
     */
    public void offAds() {
        isAddAdmob = false;
        if (mAdView != null)
            mAdView.destroy();

        if (mAdviewFace != null)
            mAdviewFace.destroy();

        if (mLayoutAd != null)
            mLayoutAd.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onDestroy() {
        offAds();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the Admob view is paused; the Facebook view is left to destroy and reload on the
        // next resume.
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }
}
