/*
 * Manages interstitial ads from AdMob, Facebook Audience Network and IronSource behind one shared
 * instance that is created on first use. initInterstitialAd preloads ads according to the stored
 * ads type and registers a single IronSource listener. showInterstitialAd then switches to the
 * main thread, pauses the ringtone player and tries the networks in an order set by preferences;
 * showInterAdmob and showInterFacebook fall back to each other and to IronSource. Two flags are
 * shared by the callbacks and timers: isInterShowed, which CheckInterAdTimer polls before calling
 * the close-detail broadcast, and isWaitingToNextInter, which blocks new shows while the cool-down
 * timer started on ad open is running.
 */
package com.pelvoria.popular.ringtones.ads;

import static com.pelvoria.popular.ringtones.common.Commons.LOG;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.RingtonePlayer;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

public class InterstitialManager {
    /**
     * These are compared, ignoring case, with the stored ads type in initInterstitialAd. Any value
     * other than FB_VALIDATE or ADMOB_VALIDATE, including RANDOM and ONLY_ADMOB, preloads both
     * Facebook and AdMob.
     */
    public static final String RANDOM = "random";
    public static final String FB_VALIDATE = "fb_validate";
    public static final String ADMOB_VALIDATE = "admob_validate";
    public static final String ONLY_ADMOB = "only_admob";

    /**
     * Filled lazily by getInstance and cleared by removeInterstitialAd(false), so the next
     * getInstance builds a fresh manager.
     */
    private static InterstitialManager instance;
    private Context context;
    private InterstitialAd admInterstitialAd;
    /**
     * Set true when an ad opens or a display call succeeds, and set false when a display attempt
     * fails; CheckInterAdTimer stops early once it sees true.
     */
    private boolean isInterShowed = false;
    /**
     * True from the creation of a CountDownToWaitingNextInter until that timer finishes; while
     * true, showInterstitialAd refuses to show.
     */
    private boolean isWaitingToNextInter = false;

    private com.facebook.ads.InterstitialAd fbInterstitialAd = null;
    private Handler mainHandler;
    /**
     * With these values CheckInterAdTimer runs for 3000 ms and ticks every 500 ms, so it checks
     * isInterShowed about six times before onFinish broadcasts.
     */
    private long MAX_WAIT_TIMER = 3000;
    private long TIMER_INTERVAL = 500;

    /**
     * Created only on the first initInterstitialAd, so later calls do not register a new listener
     * with IronSource.
     */
    private InterstitialListener interstitialListener = null;

    /**
     * Returns a separate manager that is not stored in instance; getInstance uses it to build the
     * shared one.
     */
    public static InterstitialManager newInstance(Context context) {
        return new InterstitialManager(context);
    }

    /**
     * Returns null while MainApplication has no instance yet; the second null check inside the
     * lock keeps two threads from both creating a manager.
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = newInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * With interstitials supported, the request allows ratings up to MA; otherwise it is tagged
     * child-directed and capped at G. In both cases the extras are attached to the AdMob adapter.
     */
    public static AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (RingtonePreferences.getInstance().isSupportInter()) {
            extras.putString("max_ad_content_rating", "MA");
        } else {
            // without interstitial support, request child-directed, general-audience ads
            adRequestBuilder.tagForChildDirectedTreatment(true);
            extras.putString("max_ad_content_rating", "G");
        }
        return adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    private InterstitialManager(Context context) {
        this.context = context;
        try {
            // Any initialization exception is ignored so the manager is still constructed.
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        } catch (Exception e) {
        }

        // Bound to the main looper, so the runnable in showInterstitialAd runs on the UI thread
        // whatever thread the caller is on.
        mainHandler = new Handler(this.context.getMainLooper());
    }

    /**
     * Returns true when a show attempt has been queued, not when an ad has actually appeared. If
     * the cool-down is active, interstitials are unsupported or there is no network, it broadcasts
     * close at once and returns false.
     */
    public synchronized boolean showInterstitialAd() {
        if (!isWaitingToNextInter && RingtonePreferences.getInstance().isSupportInter() && InternetChecker.isNetworkConnected(context)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // if ads shows, we must pause ringtone playing
                        RingtonePlayer.getInstance().pause();
                        // Started before any show attempt, so if nothing sets isInterShowed within
                        // 3000 ms the close broadcast still fires.
                        new CheckInterAdTimer(MAX_WAIT_TIMER, TIMER_INTERVAL).start();
                        RingtonePreferences pfs = RingtonePreferences.getInstance();
                        // IronSource goes first when it is enabled and ready; otherwise AdMob when
                        // preferred; otherwise IronSource if ready; otherwise the Facebook path,
                        // which has its own fallbacks.
                        if (pfs.supportIronsrc() && IronSource.isInterstitialReady()) {
                            IronSource.showInterstitial();
                        }
                        else if (pfs.isShowAdmob()) {
                            showInterAdmob();
                        } else if (IronSource.isInterstitialReady()) {
                            IronSource.showInterstitial();
                        } else {
                            showInterFacebook();
                        }
                    } catch (Exception e) {
                        LOG(e, "error: ");
                    }
                }
            });
            return true;
        }

        sendBroadcastCloseDetail();
        return false;
    }

    /**
     * fb_validate loads only Facebook, admob_validate only AdMob, and any other type loads both.
     * IronSource is loaded for every type except admob_validate, and only when it has no ready ad.
     */
    public void initInterstitialAd() {
        String adsType = RingtonePreferences.getInstance().getAdsType();
        if (FB_VALIDATE.equalsIgnoreCase(adsType)) {
            requestFbInterstitialAd();
        } else if (ADMOB_VALIDATE.equalsIgnoreCase(adsType)) {
            requestAdmobInterstitialAd();
        } else {
            requestFbInterstitialAd();
            requestAdmobInterstitialAd();
        }

        if (interstitialListener == null) {
            interstitialListener = new InterstitialListener() {
                /**
                 * Invoked when the interstitial ad was loaded successfully.
                 */
                @Override
                public void onInterstitialAdReady() {

                }

                /**
                 * invoked when the interstitial ad failed to load.
                 *
                 * @param ironSourceError - An object which represents the reason of
                 *                        load failure.
                 */
                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {

                }

                /**
                 * Invoked when the Interstitial Ad Unit has opened.
                 */
                @Override
                public void onInterstitialAdOpened() {
                    // Marks the ad as shown so CheckInterAdTimer cancels without broadcasting, and
                    // starts the cool-down.
                    isInterShowed = true;
                    countDownToWaitingNextInter();
                }

                /**
                 * Invoked when the interstitial ad closed
                 */
                @Override
                public void onInterstitialAdClosed() {
                    // Preloads the next IronSource ad so a later showInterstitialAd finds one
                    // ready.
                    IronSource.loadInterstitial();
                }

                @Override
                public void onInterstitialAdShowSucceeded() {
                    // Both a successful and a failed show broadcast close, so waiting screens are
                    // released either way.
                    sendBroadcastCloseDetail();
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError error) {
                    sendBroadcastCloseDetail();
                }

                /**
                 * Invoked when the end user clicked on the interstitial ad.
                 */
                @Override
                public void onInterstitialAdClicked() {

                }

            };
            IronSource.setInterstitialListener(interstitialListener);
        }

        if (!ADMOB_VALIDATE.equalsIgnoreCase(adsType) && !IronSource.isInterstitialReady()) {
            IronSource.loadInterstitial();
        }
    }

    /**
     * The unit id comes from preferences and falls back to the string resource when empty. When
     * the ad closes, it broadcasts close and preloads the next ad.
     */
    private void initInterAdmob() {
        try {
            String adUnitId = RingtonePreferences.getInstance().getString(RingtonePreferences.ReferenceKey.INTER_UNIT_ID);
            adUnitId = TextUtils.isEmpty(adUnitId) ? context.getString(R.string.admod_ad_inter_unit_id) : adUnitId;
            admInterstitialAd = new InterstitialAd(context);
            admInterstitialAd.setAdUnitId(adUnitId);
            admInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    sendBroadcastCloseDetail();
                    requestAdmobInterstitialAd();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    countDownToWaitingNextInter();
                }
            });

            // admInterstitialAd is already assigned here, so this call takes the loadAd branch
            // rather than coming back into initInterAdmob.
            requestAdmobInterstitialAd();
        } catch (Exception e) {
            LOG(e, "error: ");
        }
    }

    private void initInterFacebook() {
        // The Facebook unit id always comes from the string resource and is never read from
        // preferences.
        fbInterstitialAd = new com.facebook.ads.InterstitialAd(context, context.getString(R.string.fb_ad_inter_unit_id));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                countDownToWaitingNextInter();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                requestFbInterstitialAd();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                removeInterstitialAd(true);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }
        };

        fbInterstitialAd.setAdListener(interstitialAdListener);
        // get next ads
        fbInterstitialAd.loadAd();
    }

    /**
     * The ad is created on first use and reloaded only when it is not already loaded. An exception
     * drops the reference so the next call rebuilds it.
     */
    private void requestFbInterstitialAd() {
        try {
            if (fbInterstitialAd == null) {
                initInterFacebook();
            } else if (!isFbLoaded()) {
                fbInterstitialAd.loadAd();
            }
        } catch (Exception e) {
            fbInterstitialAd = null;
        }
    }

    /**
     * No new request is sent while an AdMob load is still in progress.
     */
    private void requestAdmobInterstitialAd() {
        try {
            if (admInterstitialAd == null) {
                initInterAdmob();
            } else if (!isAdmobLoaded() && !admInterstitialAd.isLoading()){
                admInterstitialAd.loadAd(buildAdRequest());
            }
        } catch (Exception e) {
            admInterstitialAd = null;
        }
    }

    /**
     * Tries AdMob first, then IronSource, then a loaded Facebook ad, and otherwise broadcasts
     * close. A successful AdMob show does not broadcast here; its onAdClosed callback does.
     */
    private synchronized void showInterAdmob() {
        isInterShowed = displayAdmobInter();

        if (!isInterShowed) {
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            }
            else if (isFbLoaded()) {
                showInterFacebook();
            } else {
                sendBroadcastCloseDetail();
            }
        }
    }

    /**
     * Tries Facebook first, then a loaded AdMob ad, then IronSource. A successful Facebook show
     * broadcasts close immediately, because its dismiss callback only reloads.
     */
    private synchronized void showInterFacebook() {
        isInterShowed = displayFbInter();
        if (!isInterShowed) {
            // if !isInterShowed > show next
            if (isAdmobLoaded()) {
                showInterAdmob();
            } else if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            } else {
                sendBroadcastCloseDetail();
            }
        } else {
            sendBroadcastCloseDetail();
        }
    }

    /**
     * If show throws, the reference is dropped so the next request builds a fresh AdMob ad.
     */
    private boolean displayAdmobInter() {
        if (isAdmobLoaded()) {
            try {
                admInterstitialAd.show();
                return true;
            } catch (Exception e) {
                admInterstitialAd = null;
            }
        }
        return false;
    }


    /**
     * If show throws, the Facebook ad is destroyed and its reference cleared.
     */
    private boolean displayFbInter() {
        if (isFbLoaded()) {
            try {
                fbInterstitialAd.show();
                return true;
            } catch (Exception e) {
                removeInterstitialAd(true);
                fbInterstitialAd = null;
            }
        }
        return false;
    }

    private boolean isAdmobLoaded() {
        return admInterstitialAd != null && admInterstitialAd.isLoaded();
    }

    private boolean isFbLoaded() {
        return fbInterstitialAd != null && fbInterstitialAd.isAdLoaded();
    }

    /**
     * Full teardown: afterwards mainHandler and context are null, so this object must not be used
     * again; getInstance creates a replacement.
     */
    public void removeInterstitialAd() {
        removeInterstitialAd(false);
    }

    /**
     * With fbOnly true, only the Facebook ad is released and the manager stays usable.
     */
    protected void removeInterstitialAd(boolean fbOnly) {
        if (fbInterstitialAd != null) {
            try {
                fbInterstitialAd.destroy();
            } catch (Exception e) {
                LOG(e);
            } finally {
                fbInterstitialAd = null;
            }

        }

        if (!fbOnly) {
            admInterstitialAd = null;
            mainHandler = null;
            context = null;
            instance = null;
        }
    }

    /**
     * Exceptions are ignored, including the case where MainApplication.getInstance() returns null.
     */
    private void sendBroadcastCloseDetail() {
        try {
            MainApplication.getInstance().sendBroadcastCloseDetail();
        } catch (Exception e) {
        }
    }

    // check waiting Inter
    public void countDownToWaitingNextInter() {
        // The setting is in seconds, and zero or a negative value disables the cool-down. For
        // example, 30 gives a 30000 ms timer ticking every 3000 ms.
        long second = RingtonePreferences.getInstance().getLong(RingtonePreferences.ReferenceKey.WAITING_SHOW_INTER, 0L);
        if (second > 0) {
            new CountDownToWaitingNextInter(second * 1000, 100 * second).start();
        }
    }

    private class CountDownToWaitingNextInter extends CountDownTimer {
        public CountDownToWaitingNextInter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The flag is set at construction, so shows are blocked as soon as the timer is
            // created.
            isWaitingToNextInter = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            isWaitingToNextInter = false;
        }
    }

    private class CheckInterAdTimer extends CountDownTimer {
        public CheckInterAdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            LOG("CheckInterAdTimer.onTick()");
            if (isInterShowed) {
                // Cancelling prevents onFinish, so no close broadcast follows an ad that did open.
                cancel();
            }
        }

        @Override
        public void onFinish() {
            // Reached only when no ad was flagged as shown within MAX_WAIT_TIMER.
            sendBroadcastCloseDetail();
        }
    }
}
