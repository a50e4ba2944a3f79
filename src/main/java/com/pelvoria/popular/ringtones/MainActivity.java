/*
 * Home screen and entry point for launches and notification taps. On creation it sets up ads,
 * records open times and starts the notification service or job. It then handles notification
 * extras (sent id, app to open, search key), shows a ListFragment and starts the storage process
 * once per process. Back presses run an exit flow that shows either the AppRater popup or
 * DialogExitActivity. The static flags onExit, isShowRater and isFirstOpen are shared with those
 * screens and decide when onDestroy runs full cleanup.
 */
package com.pelvoria.popular.ringtones;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.pelvoria.popular.ringtones.ads.InterstitialManager;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.fragment.ListFragment;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpRequest;
import com.pelvoria.popular.ringtones.request.URLBuilder;
import com.pelvoria.popular.ringtones.service.AlarmNotification;
import com.pelvoria.popular.ringtones.service.GetOriginStorageManager;
import com.pelvoria.popular.ringtones.service.NotifyService;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.pelvoria.apprater.AppRater;
import org.pelvoria.apprater.model.RaterModel;

public class MainActivity extends BaseAdsActivity {

    /**
     * Static, so it survives activity re-creation in the same process. onDestroy resets it to true
     * only on an exit.
     */
    private static boolean isFirstOpen = true;
    /**
     * Ensures the back-press exit flow starts only once. It is reset by a CLOSE_WAIT broadcast, by
     * DialogExitActivity.onDestroy and by exit cleanup.
     */
    private static boolean isShowRater = true;

    /**
     * Set by DialogExitActivity or by an EXIT_APP broadcast. When true, onDestroy releases shared
     * resources and resets the static flags.
     */
    public static boolean onExit;

    public static Typeface getTypefaceFont() {
        return Typeface.createFromAsset(MainApplication.getInstance().getAssets(), "fonts/UTMHelve_1.ttf");
    }

    public static void setIsShowRater(boolean isShowRater) {
        MainActivity.isShowRater = isShowRater;
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        InterstitialManager.newInstance(getApplicationContext());
        try {
            IronSource.init(this, getString(R.string.ironsrc_app_id), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
            IntegrationHelper.validateIntegration(this);
        } catch (Exception e) { Commons.LOG(e); }

        if (isFirstOpen) persistOpenDate();

        MainApplication app = getMainApplication();
        app.recordScreen(getClass().getSimpleName());

        // Below Android M the notification service is started directly, unless it is already
        // running. From M on, a job is scheduled through Commons instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            if (!Commons.isMyServiceRunning(this, NotifyService.class)) {
                startService(new Intent(this, NotifyService.class));
            }
        }else {
            Commons.scheduleJob(getApplicationContext(), 120L);
        }


        String idLastSent = getIntent().getStringExtra("idLastSent");
        // A notification tap passes the id of its notice. Recording the id and clearing the
        // launcher badge marks that notice as handled.
        if (idLastSent != null && !idLastSent.isEmpty()) {
            AlarmNotification.addSentId(idLastSent);
            ShortcutBadger.removeCount(getApplicationContext());
        }

        String openApp = getIntent().getStringExtra("openApp");
        if (openApp != null && openApp.length() > 0) {
            AppRater.openById(MainActivity.this, openApp);
        }

        String searchKey = getIntent().getStringExtra("onSearchKey");
        if (searchKey != null && !searchKey.isEmpty()) {

            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("keySearch", searchKey);
            startActivity(intent, ActivityOptions
                    .makeCustomAnimation(this, R.anim.show_search, R.anim.hide_search).toBundle());

            app.recordEvent(this.getClass().getSimpleName(), "OpenFromNotify", searchKey, idLastSent);
        }


        ViewStub v = findViewById(R.id.content_container);
        v.setLayoutResource(R.layout.content_main);
        v.inflate();

        RingtonePlayer.getInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.containerList, new ListFragment()).commit();
        InternetChecker.isNetworkConnected(this, true);

        findViewById(R.id.layout_topbar).setOnClickListener(this);
        initViewFooter(R.id.icon_home_action);

        if (isFirstOpen) {
            isFirstOpen = false;
            // Runs once per process. Exit cleanup cancels it and resets isFirstOpen, so the next
            // launch starts it again.
            GetOriginStorageManager.getInstance().startProcess();
        }

        try {
            // The interstitial manager is created again and its ad is loaded. Failures are
            // ignored, so the home screen still opens.
            InterstitialManager.newInstance(app.getApplicationContext());
            InterstitialManager.getInstance().initInterstitialAd();
        }catch (Exception ignored){}


    }

    private void persistOpenDate() {
        try {
            RingtonePreferences pref = RingtonePreferences.getInstance();
            // FIRST_OPEN_TIME is written only while no positive value is stored (a missing value
            // reads as 0), so it keeps the first launch time. LAST_OPEN_TIME is overwritten on
            // every call.
            if (pref.getLong(RingtonePreferences.ReferenceKey.FIRST_OPEN_TIME, 0L) <= 0)
                pref.putValue(RingtonePreferences.ReferenceKey.FIRST_OPEN_TIME, System.currentTimeMillis());
            pref.putValue(RingtonePreferences.ReferenceKey.LAST_OPEN_TIME, System.currentTimeMillis());
        } catch (Exception e) {
            Commons.LOG(e, "persistOpenDate error");
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isShowRater) {
            isShowRater = false;
            processExitDialog();
        }

    }


    private void processExitDialog() {
        RingtonePreferences appPreferences = RingtonePreferences.getInstance();

        RaterModel raterModel = RaterModel.newRaterModel().context(MainActivity.this)
                .moreAppUrl(URLBuilder.getInstance().moreApps().url())
                .requestAppUrl(URLBuilder.getInstance().clickadvertis("%s").url())
                .sharedPreferences(appPreferences.getSharedPreferences())
                .storeData(URLBuilder.getInstance().getStorage());

        // FIRST_OPEN reads true until exit cleanup stores false, so the first session ends with
        // the AppRater popup and the spinner. Later sessions show DialogExitActivity while the
        // don't-show-again flag is false, and the popup once it is true.
        if (appPreferences.getBoolean(RingtonePreferences.ReferenceKey.FIRST_OPEN,true) ) {
            findViewById(R.id.progress_loading_home).setVisibility(View.VISIBLE);
            AppRater.newAppRate(raterModel).showPopupExit();
        }
        else if (!appPreferences.getBoolean(RingtonePreferences.ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN)) {
            startActivity(new Intent(MainActivity.this, DialogExitActivity.class));
        } else {
            findViewById(R.id.progress_loading_home).setVisibility(View.VISIBLE);
            AppRater.newAppRate(raterModel).showPopupExit();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // EXIT_APP and CLOSE_WAIT are consumed here and never sent to the system, so only callers
        // of this activity's sendBroadcast reach them.
        if (intent.getAction().equals("EXIT_APP")) {
            onExit = true;
            return;
        }
        if (intent.getAction().equals("CLOSE_WAIT")) {

            // A missing showRater extra reads false, so back stays blocked unless the sender asks
            // for the prompt again.
            isShowRater = intent.getBooleanExtra("showRater", false);

            findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
            return;
        }

        super.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Without onExit, a plain destroy keeps the players, caches and static flags for the next
        // instance.
        if (onExit) {
            onExit = false;
            isFirstOpen = true;
            isShowRater = true;
            try {
                RingtonePreferences.getInstance().putBoolean(RingtonePreferences.ReferenceKey.FIRST_OPEN, false);
                HttpRequest.cleanCache();
                Commons.destroyData();
                RingtonePlayer.getInstance().destroy();
                InterstitialManager.getInstance().removeInterstitialAd();

                String openWeb = RingtonePreferences.getInstance().getString(RingtonePreferences.ReferenceKey.SUPPORT_OPENWEB);
                // The stored support value is opened only if, after trimming, it starts with
                // "http" or "com.".
                if (openWeb != null && (openWeb.trim().startsWith("http") || openWeb.trim().startsWith("com."))) {
                    AppRater.openById(this, openWeb);
                }

                GetOriginStorageManager.getInstance().cancelProcess();

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        onClickChangeActivityView(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isResetRingtone and hasPermissions come from the base class. On Android M and later,
        // this reset runs on return to the screen once write-settings access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isResetRingtone
        && Settings.System.canWrite(this) && hasPermissions(getApplicationContext())){
            resetRingtoneToDefault(RingtonePreferences.ReferenceKey.DEFAULT_RINGTONE_URI, RingtonePreferences.ReferenceKey.DEFAULT_NOTIFICATION_URI, RingtonePreferences.ReferenceKey.DEFAULT_ALARM_URI);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_READ_WRITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the first grant result is checked. An empty result array skips this denial and
            // falls through to the write-settings check.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                return;
            }
            // The runtime grant alone is not enough: Settings.System.canWrite must also be true,
            // or the denied toast is shown.
            if (isResetRingtone && Settings.System.canWrite(this)){
                resetRingtoneToDefault(RingtonePreferences.ReferenceKey.DEFAULT_RINGTONE_URI, RingtonePreferences.ReferenceKey.DEFAULT_NOTIFICATION_URI, RingtonePreferences.ReferenceKey.DEFAULT_ALARM_URI);
                return;
            }
            showToast(R.string.permission_denied, Toast.LENGTH_LONG);
        }
    }

    private void showToast(final int toast, final int type){
        // Posts to the UI thread, so it can be called from any thread. Toast failures are logged
        // instead of thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Toast.makeText(getApplicationContext(), toast, type).show();
                }catch (Exception e) {
                    Commons.LOG(e, this.getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }


}
