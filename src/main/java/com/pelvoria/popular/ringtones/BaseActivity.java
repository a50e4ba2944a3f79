/*
 * Shared base for the app's screens. onCreate locks the screen to portrait full-screen and calls
 * the subclass's afterOnCreate, then registers two broadcast receivers, wires an optional toolbar
 * and drawer, and installs a crash handler. The permission helpers ask for runtime storage
 * permissions and for system-settings write access, and the receivers turn approval broadcasts
 * into calls to checkPermission or resetRingtoneToDefault. Footer tab navigation keeps the last
 * tapped tab in a static field shared by every instance, and that field chooses a forward or
 * reverse slide animation. The lifecycle hooks reset the shared RingtonePlayer, forward resume and
 * pause to IronSource and GetOriginStorageManager, and unregister both receivers in onDestroy.
 */
package com.pelvoria.popular.ringtones;

import android.Manifest;
import android.app.ActivityOptions;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ironsource.mediationsdk.IronSource;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.service.GetOriginStorageManager;

import org.pelvoria.apprater.AppRater;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * REQUEST_PERMISSION_ALL only selects which checks checkPermission runs and is never sent to
     * the system; the actual requests use the read-write and write-setting codes.
     */
    protected final int REQUEST_PERMISSION_ALL = 0;
    protected final int REQUEST_PERMISSION_READ_WRITE = 111;
    protected final int REQUEST_PERMISSION_WRITE_SETTING = 222;
    /**
     * Requested together in one runtime dialog; hasPermissions ignores MODIFY_AUDIO_SETTINGS when
     * deciding whether all are granted.
     */
    protected final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    protected BroadcastReceiver closeReceiver;
    protected ProgressBar waitingProgress;
    /**
     * Only set in the else branch of checkPermission, so it keeps its old value whenever
     * write-settings access is being requested.
     */
    protected boolean permissionGranted = false;
    private ResetRingtoneReceiver resetRingtoneReceiver;
    /**
     * Stays true when a reset stops to show the permission dialog, and goes back to false once
     * permissions pass and the reset goes ahead.
     */
    protected boolean isResetRingtone = false;
    /**
     * Blocks a second SearchActivity launch from repeated taps on the top bar; onResume clears it.
     */
    protected boolean tabOnSearch = false;

    /**
     * Static, so the last tab survives when one screen replaces another; -1 means no tab yet, and
     * the first onCreate replaces it with home.
     */
    private static int lastIdActionFooter = -1;

    /**
     * The three arrays are parallel by index. The tab whose id equals actionId gets its active
     * icon and visible underline and no click listener, so tapping the current tab does nothing;
     * every other tab found in the layout sends clicks to onClick. An actionId not in the list
     * leaves all four tabs clickable.
     */
    protected void initViewFooter(int actionId) {
        int[] footerActionId = new int[]{
                R.id.icon_home_action,
                R.id.icon_category_action,
                R.id.icon_profile_action,
                R.id.icon_more_app_action
        };

        int[] footerUnderline = new int[]{
                R.id.home_underline,
                R.id.category_underline,
                R.id.profile_underline,
                R.id.moreapp_underline
        };

        int[] footerIcon = new int[]{
                R.drawable.icon_home_active,
                R.drawable.icon_category_active,
                R.drawable.icon_user_active,
                R.drawable.icon_more_app_active
        };
        for (int i = 0; i < footerActionId.length; i++) {
            int id = footerActionId[i];
            View imgFooter = findViewById(id);
            if (imgFooter != null) {
                if (actionId == id) {
                    ((ImageView) imgFooter).setImageResource(footerIcon[i]);
                    View textIconFooter = findViewById(footerUnderline[i]);
                    if (textIconFooter != null) {
                        textIconFooter.setVisibility(View.VISIBLE);
                    }
                } else {
                    imgFooter.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Loads a new Typeface from assets on every call, so callers that need it repeatedly should
     * keep the result.
     */
    protected Typeface getFontBold() {
        return Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/UTMHelveBold_1.ttf");
    }

    protected Typeface getFontRegular() {
        return Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/UTMHelve_1.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        closeReceiver = new CloseActionReceiver();
        // Runs before the toolbar, drawer and navigation lookups below, so the subclass must set
        // its content view here or those views will not be found.
        afterOnCreate(savedInstanceState);
        registerReceiver(closeReceiver, new IntentFilter(Commons.CLOSE_DETAIL_INTENT));

        resetRingtoneReceiver = new ResetRingtoneReceiver();
        registerReceiver(resetRingtoneReceiver, new IntentFilter(Commons.RESET_CONFIRM));

        Toolbar topToolbar = findViewById(R.id.top_toolbar);
        if (topToolbar != null) {
            setSupportActionBar(topToolbar);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // Once a toolbar exists, the layout must also contain drawer_layout, because drawer is
            // used without a null check.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, topToolbar, R.string.app_name, R.string.app_name);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
                // A null tint list keeps each menu icon's own colours instead of a single tint.
                navigationView.setItemIconTintList(null);
            }
        }
        getMainApplication().recordScreen(getClass().getSimpleName());
        // Wraps whatever default handler exists; the instanceof check stops each new activity from
        // stacking another wrapper around the previous one.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(uncaughtExceptionHandler instanceof RingUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new RingUncaughtExceptionHandler(uncaughtExceptionHandler));
        }

        if (lastIdActionFooter == -1) {
            lastIdActionFooter = R.id.icon_home_action;
        }
        Commons.loadFirebaseRemoteConfig(this);
    }

    protected abstract void afterOnCreate(Bundle savedInstanceState);

    /**
     * Opens the system screen that grants this package write access to system settings; its result
     * returns under REQUEST_PERMISSION_WRITE_SETTING, and a failure to start is only logged.
     */
    protected void requestWriteSetting() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTING);
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    protected boolean checkPermission() {
        return checkPermission(REQUEST_PERMISSION_ALL);
    }

    /**
     * Runs checks only above API 22; below that it returns true at once. ALL runs both checks,
     * READ_WRITE only the runtime permissions and WRITE_SETTING only the settings access.
     * isHasPermission becomes true when a request has been started, so the method returns true
     * only when nothing needed asking.
     */
    protected boolean checkPermission(int requestCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean isHasPermission = false;

            if ((requestCode == REQUEST_PERMISSION_ALL || requestCode == REQUEST_PERMISSION_READ_WRITE)
                    && !hasPermissions(this)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION_READ_WRITE);
                isHasPermission = true;
            }
            if ((requestCode == REQUEST_PERMISSION_ALL || requestCode == REQUEST_PERMISSION_WRITE_SETTING)
                    && !Settings.System.canWrite(this)) {
                requestWriteSetting();
                isHasPermission = true;
            } else {
                // Example: code READ_WRITE with storage missing starts the request and sets
                // isHasPermission; the settings block is skipped because of the code, so this
                // branch sets permissionGranted to false.
                permissionGranted = !isHasPermission;
            }

            return !isHasPermission;
        } else {
            return true;
        }
    }


    /**
     * On API 23 and up, opens DialogPermissionConfirm and returns true when either settings write
     * access or any required runtime permission is missing; below 23 it always returns false.
     */
    protected boolean showPermissionConfirm(boolean canShowRequest) {
        boolean isReject = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean writable = Settings.System.canWrite(this);
            if (!writable || !hasPermissions(this)) {
                isReject = true;
            }
            if (isReject) {
                startActivity(new Intent(this, DialogPermissionConfirm.class));
            }
        }
        return isReject;
    }

    /**
     * Returns true below API 23 or when context is null; otherwise it returns false at the first
     * required permission that is not granted.
     */
    protected boolean hasPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : PERMISSIONS) {
                // MODIFY_AUDIO_SETTINGS is not required to be granted
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                        && !permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses the static instance when getApplication returns null.
     */
    protected MainApplication getMainApplication() {
        MainApplication mainApplication = (MainApplication) getApplication();
        if (mainApplication == null) {
            return MainApplication.getInstance();
        }
        return mainApplication;
    }

    /**
     * Left empty here; footer tabs send their clicks to this listener, so subclasses override it
     * to route them.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * The search branch is locked on this activity so two quick taps cannot both see tabOnSearch
     * false. For footer tabs, home always slides in reverse and more-app always forward; category
     * is forward only when coming from home, and profile is reverse only when coming from
     * more-app. Example: last tab more-app, tap profile, isForward is false and
     * show_activity_reverse is used. Any id that reaches the end replaces lastIdActionFooter,
     * including an unmatched one, and the method then returns false.
     */
    protected boolean onClickChangeActivityView(int id) {
        synchronized (this) {
            if (!tabOnSearch && id == R.id.layout_topbar) {
                tabOnSearch = true;
                RingtonePlayer.getInstance().reset();
                Intent intent = new Intent(this, SearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.show_activity, R.anim.hide_activity).toBundle());
                return true;
            }
        }
        Class activityClass = null;
        boolean isForward = false;
        boolean isClick = false;
        if (id == R.id.icon_home_action) {
            isForward = false;
            activityClass = MainActivity.class;
        } else if (id == R.id.icon_category_action) {
            if (lastIdActionFooter == R.id.icon_home_action) {
                isForward = true;
            } else {
                isForward = false;
            }
            activityClass = CategoryActivity.class;
        } else if (id == R.id.icon_profile_action) {
            if (lastIdActionFooter == R.id.icon_more_app_action) {
                isForward = false;
            } else {
                isForward = true;
            }
            activityClass = UserActivity.class;
        } else if (id == R.id.icon_more_app_action) {
            isForward = true;
            activityClass = MoreAppActivity.class;
        }
        if (activityClass != null) {
            isClick = changeActivity(activityClass, isForward);
        }
        lastIdActionFooter = id;
        return isClick;
    }

    /**
     * Stops playback before leaving. CLEAR_TOP brings an existing instance of the target forward
     * and finishes the activities above it instead of stacking a copy. Always returns true.
     */
    protected boolean changeActivity(Class activityClass, boolean isForward) {
        RingtonePlayer.getInstance().reset();
        Intent intent = new Intent(getApplicationContext(), activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent,
                ActivityOptions.makeCustomAnimation(this, isForward ? R.anim.show_activity : R.anim.show_activity_reverse, R.anim.hide_activity)
                        .toBundle());
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the read-write request is handled, and only grantResults[0] is checked, which
        // corresponds to WRITE_EXTERNAL_STORAGE as the first entry of PERMISSIONS.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen lets the top bar open search again.
        tabOnSearch = false;
        getMainApplication().setActiveActivity(true);
        // pauseResume is called only when the shared player reports it is playing.
        if (RingtonePlayer.getInstance().isPlaying())
            RingtonePlayer.getInstance().pauseResume();
        IronSource.onResume(this);
        GetOriginStorageManager.getInstance().resumeProcess();
    }

    @Override
    protected void onPause() {
        IronSource.onPause(this);
        GetOriginStorageManager.getInstance().pauseProcess();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        RingtonePlayer.getInstance().reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered once and then nulled, so the null checks skip it on any
        // later pass.
        getMainApplication().setActiveActivity(false);
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (resetRingtoneReceiver != null) {
            unregisterReceiver(resetRingtoneReceiver);
            resetRingtoneReceiver = null;
        }
        RingtonePlayer.getInstance().reset();
        super.onDestroy();
    }

    protected void showWaitingBar() {
        if (waitingProgress != null) {
            waitingProgress.setVisibility(View.VISIBLE);
        }
    }

    protected void hideWaitingBar() {
        if (waitingProgress != null) {
            waitingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * isResetRingtone is raised before the check, so it stays true when the confirmation dialog is
     * shown and the method returns early. For each key, the ringtone type is the default, and the
     * notification and alarm keys switch both the type and the fallback URI. Example:
     * DEFAULT_ALARM_URI with an empty stored value sets TYPE_ALARM to DEFAULT_ALARM_ALERT_URI. A
     * SecurityException stops the loop with a denial toast and no success toast; other exceptions
     * are logged and the loop goes on.
     */
    protected void resetRingtoneToDefault(final String... ringtoneType) {
        isResetRingtone = true;
        boolean isReject = showPermissionConfirm(false);
        if (isReject) {
            return;
        }
        isResetRingtone = false;
        for (String type : ringtoneType) {
            try {
                int id = RingtoneManager.TYPE_RINGTONE;
                Uri uriDefault = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
                if (type.equals(RingtonePreferences.ReferenceKey.DEFAULT_NOTIFICATION_URI)) {
                    id = RingtoneManager.TYPE_NOTIFICATION;
                    uriDefault = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
                } else if (type.equals(RingtonePreferences.ReferenceKey.DEFAULT_ALARM_URI)) {
                    id = RingtoneManager.TYPE_ALARM;
                    uriDefault = android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI;
                }
                // The same key names the stored URI string in RingtonePreferences and selects the
                // type above.
                String uriStr = RingtonePreferences.getInstance().getString(type, "");
                Uri uriCurrent = TextUtils.isEmpty(uriStr) ? uriDefault : Uri.parse(uriStr);
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), id, uriCurrent);
                getMainApplication().recordEvent("ResetRingtone", "LeftMenu", "1");
            } catch (Exception e) {
                Commons.LOG(e);
                if (e instanceof SecurityException) {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    return;
                }
            }
        }
        showToast(R.string.reset_ringtone_success, Toast.LENGTH_LONG);
    }

    /**
     * Posts to the UI thread so it can be called from receivers or background work; failures to
     * show are only logged.
     */
    private void showToast(final int message, final int time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), message, time).show();
                } catch (Exception e) {
                    Commons.LOG(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * Registered for Commons.CLOSE_DETAIL_INTENT; it reacts only when SendFrom equals "Dialog",
     * ignoring case, and isApproved is true, and then re-runs every permission check.
     */
    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                boolean isCheckAction = intent.getBooleanExtra("isApproved", false);
                if (isCheckAction) {
                    checkPermission();
                }
            }
        }
    }

    /**
     * Closes the drawer after any item and returns false, so the tapped item is not shown as
     * selected; the layout must contain drawer_layout.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.privacy_policy) {
            AppRater.openById(this, "https://privacy.example/policy");
        } else if (id == R.id.vote_app) {
            // Stores true under KEY_SAVE_DONT_SHOW_AGAIN before opening this app's store page.
            RingtonePreferences.getInstance().putBoolean(RingtonePreferences.ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN, true);
            getMainApplication().recordEvent("Give5Stars", "LeftMenu", "1");
            AppRater.openById(this, "https://play.google.com/store/apps/details?id=" + getPackageName());
        } else if (id == R.id.my_download) {
            getMainApplication().recordEvent("MyDownload", "LeftMenu", "1");
            openMyDownloads();
        } else if (id == R.id.request_ringtone) {
            getMainApplication().recordEvent("RequestNewRingtone", "LeftMenu", "1");
            openRequestRingtoneActivity();
        } else if (id == R.id.reset_ringtone) {
            Intent i = new Intent(BaseActivity.this, DialogConfirmResetRingtone.class);
            startActivity(i);
        } else if (id == R.id.contact_email) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The recipient is read from the menu item's title by removing the "Email:" prefix and
            // trimming spaces.
            String email = item.getTitle().toString().replace("Email:", "").trim();
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            i.putExtra(Intent.EXTRA_SUBJECT, "Send request email");
            i.putExtra(Intent.EXTRA_TEXT, "Hello, ");
            try {
                // The chooser throws when no app can handle the send intent, which leads to the
                // toast below.
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    private void openMyDownloads() {
        try {
            startActivity(new Intent(BaseActivity.this, UserActivity.class));
        } catch (Exception ex) {
            Commons.LOG(ex);
        }
    }

    private void openRequestRingtoneActivity() {
        RingtonePlayer.getInstance().reset();
        Intent intent = new Intent(getApplicationContext(), RequestRingtoneActivity.class);
        startActivity(intent);
    }

    /**
     * Registered for Commons.RESET_CONFIRM; when approved it resets the ringtone, notification and
     * alarm defaults together.
     */
    private class ResetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConfirmReset = intent.getBooleanExtra("isApproved", false);
            // Only the visible screen resets; stopped ones in the back stack leave it to that one.
            if (isConfirmReset && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                resetRingtoneToDefault(RingtonePreferences.ReferenceKey.DEFAULT_RINGTONE_URI, RingtonePreferences.ReferenceKey.DEFAULT_NOTIFICATION_URI, RingtonePreferences.ReferenceKey.DEFAULT_ALARM_URI);
            }
        }
    }

    /**
     * keepScreenOn and clearScreenOn act only while the keep-screen-on preference is enabled.
     */
    public void keepScreenOn() {
        if (RingtonePreferences.getInstance().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void clearScreenOn() {
        if (RingtonePreferences.getInstance().isKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
