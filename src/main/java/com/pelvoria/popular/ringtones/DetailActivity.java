/*
 * Shows one ringtone passed in as JSON, plays it with a seek bar, and lets the user set it as the
 * call, notification or alarm sound, download it, toggle it as a favorite, or delete a local copy.
 * Each action view carries a SET_TYPE tag and shares one click listener. That listener either runs
 * postRequestPermission at once or records currentActionType and waits for a permission step; the
 * wait ends through onResume, onRequestPermissionsResult or the "Dialog" broadcast.
 * postRequestPermission calls setRingtone. For local ringtones it inserts a MediaStore row and
 * applies it directly, and for online ones SetRingtoneTask does the copy in the background and
 * finishes in processSetRingtone. Playback goes through the shared RingtonePlayer singleton, whose
 * listener is registered under this class's simple name and removed in finish.
 */
package com.pelvoria.popular.ringtones;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.ads.InterstitialManager;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.listener.RingActionListener;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.URLBuilder;
import com.pelvoria.popular.ringtones.ringenum.SET_TYPE;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class DetailActivity extends BaseAdsActivity {
    private static final String TAG = "DetailActivity";
    /**
     * Key of the intent extra holding the ringtone as JSON; afterOnCreate reads it and Gson turns
     * it back into a Ringtone.
     */
    public static final String keyRingtone = "KeyRingtone";
    /**
     * Static, so it lives for the whole process and is shared by every DetailActivity.
     * SendRequestRingtoneTask adds each reported id here, so a later download of the same id skips
     * the callback request.
     */
    private static List<Integer> downloadedIds = new CopyOnWriteArrayList<>();
    private ImageView imgPlay, imgFavorite;
    private Ringtone ringtone;
    private TextView maxTime, currentTime, waitText;
    private SeekBar seekBar;


    /**
     * Shared player singleton, fetched before the try in afterOnCreate because onPause and finish
     * call it without a null check.
     */
    private RingtonePlayer mPlayer;
    /**
     * Both task handles are kept so onDestroy and finish can cancel them.
     */
    private SetRingtoneTask setRingtoneTask;
    private SendCountFavoriteTask sendCountFavoriteTask;
    private UpdateSeekBarThread seekBarThread;
    /**
     * Set to null in onDestroy and finish; onPlay checks for null before posting seekBarThread.
     */
    private Handler threadHandler;
    private TextView textFavorite;
    /**
     * Any parse failure, including a null or non-numeric id, yields 0. SendRequestRingtoneTask
     * only reports ids above 0, so such ids send nothing.
     */
    private static Integer getIntegerRingId(String strNum) {
        try {
            return Integer.valueOf(strNum);
        } catch (Exception nfe) {
            return 0;
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // setContentView must come first because every findViewById below depends on it.
        setContentView(R.layout.activity_detail);
        keepScreenOn();
        getSupportActionBar().hide();

        Intent intent = getIntent();
        Bundle intentBundle = intent.getExtras();
        String json = intentBundle.getString(DetailActivity.keyRingtone);

        Gson gson = new Gson();
        ringtone = gson.fromJson(json, Ringtone.class);
        mPlayer = RingtonePlayer.getInstance();

        // A failure while wiring views is only logged, so the receiver, auto-play timer, handler
        // and ad setup after the catch still run.
        try {

            imgPlay = findViewById(R.id.icon_playing_status);
            imgPlay.setOnClickListener(playRingtone);
            View backDetail = findViewById(R.id.back_detail);
            backDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            waitingProgress = findViewById(R.id.progress_bar_waiting);
            // The waiting bar stays hidden until playback or an online set starts.
            hideWaitingBar();

            waitText = findViewById(R.id.text_set_online);
            // The text is shown only while postRequestPermission runs an online set, and
            // SetRingtoneTask hides it again in onPostExecute.
            waitText.setVisibility(View.GONE);

            imgFavorite = findViewById(R.id.icon_set_favorite);
            textFavorite = findViewById(R.id.text_set_favorite);

            TextView ringtoneText = findViewById(R.id.text_name);
            ringtoneText.setTypeface(getFontBold());
            ringtoneText.setText(ringtone.getName());
            maxTime = findViewById(R.id.maxTime);
            currentTime = findViewById(R.id.currentTime);
            seekBar = findViewById(R.id.seekBar);
            // The bar is handed to the player in play and setChangeView, and UpdateSeekBarThread
            // fills in the time labels.
            seekBar.setClickable(false);

            ImageView setCall = null;
            final ImageView setDelete;
            // Local ringtones swap the download icon and label for a delete pair, both wired to
            // deleteRingtone; online ringtones keep the layout's defaults.
            if (!ringtone.isOnline()) {
                setCall = findViewById(R.id.icon_set_download);
                setCall.setVisibility(View.GONE);
                findViewById(R.id.text_set_download).setVisibility(View.GONE);
                setDelete = findViewById(R.id.icon_delete);
                setDelete.setVisibility(View.VISIBLE);
                findViewById(R.id.text_delete).setVisibility(View.VISIBLE);
                setDelete.setOnClickListener(deleteRingtone);
                findViewById(R.id.text_delete).setOnClickListener(deleteRingtone);
            }

            List<Ringtone> favorites = Commons.getRingtoneFavorite(getApplicationContext());
            // Membership relies on Ringtone's equals. The flag and the button text start in the
            // matching state, so the first favorite click toggles correctly.
            if (favorites.contains(ringtone)) {
                ringtone.favorite(true);
                textFavorite.setText(getString(R.string.remove_favorite));
                imgFavorite.setImageResource(R.drawable.icon_delete_favorite);
            } else {
                ringtone.favorite(false);
            }

            RelativeLayout layoutOption = findViewById(R.id.layout_detail_ringtone);
            // Wires each view id in allAction to the shared setRingtone listener.
            registerAction(layoutOption);

            // The key is the class's simple name; finish removes the listener with the same key.
            mPlayer.addPlayEventListener(this.getClass().getSimpleName(), playRingtoneListener);

        } catch (Exception ex) {
            Commons.LOG(ex, "Error: ");
        }

        // Handles the "MainApplication" and "Dialog" broadcasts; finish unregisters it and sets
        // the field to null.
        super.closeReceiver = new CloseActionReceiver();

        boolean isAutoPlay = getIntent().getBooleanExtra("isPlay", false);
        if (isAutoPlay) {
            // With the "isPlay" extra, a single simulated tap on play fires after 1500 ms; the 500
            // ms ticks do nothing. finish cancels the timer so it cannot start playback after the
            // screen closes.
            autoPlayTimer = new CountDownTimer(1500, 500) {
                @Override
                public void onFinish() {
                    playRingtone.onClick(imgPlay);
                }

                @Override
                public void onTick(long millisecond) {

                }
            };
            autoPlayTimer.start();
        }
        seekBarThread = new UpdateSeekBarThread();
        // The handler is created here on the UI thread, alongside setContentView, so the seek bar
        // runnable it posts may update views.
        threadHandler = new PlayingHandler(this);
        // Prepares the interstitial that onBackPressed and processSetRingtone later show.
        InterstitialManager.getInstance().initInterstitialAd();
    }

    @Override
    public void onDestroy() {
        // Cancels pending work and removes seekBarThread callbacks. finish does the same and sets
        // the fields to null, so whichever runs second skips these steps.
        Commons.resetPlayCounter();
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }

        if (sendCountFavoriteTask != null) {
            sendCountFavoriteTask.cancel(true);
            sendCountFavoriteTask = null;
        }

        if (threadHandler != null && seekBarThread != null) {
            threadHandler.removeCallbacks(seekBarThread);
            threadHandler = null;
            seekBarThread = null;
        }
        super.onDestroy();
    }

    private CountDownTimer autoPlayTimer;

    @Override
    public void finish() {
        Commons.resetPlayCounter();
        if (autoPlayTimer != null) {
            autoPlayTimer.cancel();
        }
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }


        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (threadHandler != null && seekBarThread != null) {
            threadHandler.removeCallbacks(seekBarThread);
            threadHandler = null;
            seekBarThread = null;
        }
        mPlayer.removePlayEventListener(this.getClass().getSimpleName());
        RingtonePlayer.getInstance().reset();
        super.finish();
    }

    /**
     * Clears isRequestSetRingtone first so onResume cannot start the same set again. For an online
     * ringtone it shows a wait message: DOWNLOAD keeps the "downloading" text, and other types
     * format set_online with the type's value, for example ALARM's getValueType. If formatting
     * throws, the "downloading" text is formatted instead. currentActionType is cleared after
     * setRingtone so no later callback repeats the action.
     */
    private void postRequestPermission(SET_TYPE actionType) {
        isRequestSetRingtone = false;
        if (ringtone.isOnline()) {
            String msgWait = getString(R.string.downloading);
            try {
                if (actionType != SET_TYPE.DOWNLOAD) {
                    msgWait = getString(R.string.set_online, actionType.getValueType());
                }
            } catch (Exception ignore) {
                msgWait = String.format(msgWait, actionType.getValueType());
            }
            waitText.setText(msgWait);
            waitText.setVisibility(View.VISIBLE);
            showWaitingBar();
        }
        setRingtone(ringtone, actionType);
        currentActionType = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on API 23 and up: this resumes a pending set when the user comes back with both the
        // write-settings permission and the permissions checked by hasPermissions. Both flags must
        // still be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isRequestSetRingtone && currentActionType != null && Settings.System.canWrite(this) && hasPermissions(getApplicationContext())) {
                postRequestPermission(currentActionType);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REQUEST_PERMISSION_READ_WRITE is the request code deleteRingtone passes to
        // checkPermission. An empty result array falls through to the canWrite check. With no set
        // pending, the grant was asked by delete.
        if (requestCode == REQUEST_PERMISSION_READ_WRITE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            } else if (currentActionType == null) {
                deleteRingtone();
            } else if (Settings.System.canWrite(this)) {
                postRequestPermission(currentActionType);
            } else {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            }
        }
    }

    private void setRingtone(final Ringtone ringtone, SET_TYPE actionType) {
        // Local ringtones are applied directly; everything else goes through the background task
        try {
            // If the local path throws, the error is logged and control falls through to the
            // background task path.
            if (!ringtone.isOnline()) {
                Uri uri = getRingtoneUri(ringtone, actionType);
                processSetRingtone(uri, actionType, ringtone);
                return;
            }
        } catch (Exception ex) {
            Commons.LOG(ex, "setRingtone");
        }
        // Resets the two fields the task writes from its background thread, so a result left from
        // an earlier run is not read.
        status = true;
        ringUri = null;
        setRingtoneTask = new SetRingtoneTask(this);
        // THREAD_POOL_EXECUTOR keeps the copy from queuing behind other AsyncTasks on the default
        // serial executor.
        setRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ObjectInput(ringtone, actionType));
    }

    @Override
    public void onBackPressed() {
        // With a network connection and interstitials enabled, back shows the ad instead of
        // leaving. isFinish lets the "MainApplication" broadcast close the screen afterwards.
        if (InternetChecker.isNetworkConnected(this) && RingtonePreferences.getInstance().isSupportInter()) {
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set by onBackPressed and by a successful set; CloseActionReceiver finishes the activity only
     * when it is true.
     */
    boolean isFinish = false;

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared player whenever the screen leaves the foreground.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }


    private void registerAction(RelativeLayout layoutOption) {
        Typeface fontRegular = getFontRegular();
        // SparseArray is walked by index, through keyAt and valueAt.
        for (int i = 0; i < allAction.size(); i++) {
            registerAction(layoutOption, allAction.keyAt(i), allAction.valueAt(i), fontRegular);
        }
    }

    /**
     * Each action has an icon and a label mapped to the same SET_TYPE, so tapping either one
     * triggers the same action.
     */
    private final SparseArray<SET_TYPE> allAction = new SparseArray<SET_TYPE>() {{
        put(R.id.icon_set_call, SET_TYPE.RINGTONE);
        put(R.id.text_set_call, SET_TYPE.RINGTONE);
        put(R.id.icon_set_notification, SET_TYPE.NOTIFICATION);
        put(R.id.text_set_notification, SET_TYPE.NOTIFICATION);
        put(R.id.icon_set_alarm, SET_TYPE.ALARM);
        put(R.id.text_set_alarm, SET_TYPE.ALARM);
        put(R.id.icon_set_download, SET_TYPE.DOWNLOAD);
        put(R.id.text_set_download, SET_TYPE.DOWNLOAD);
        put(R.id.icon_set_favorite, SET_TYPE.FAVORITE);
        put(R.id.text_set_favorite, SET_TYPE.FAVORITE);
    }};

    private void registerAction(RelativeLayout layout, int viewId, SET_TYPE actionType, Typeface fontRegular) {
        View setCall = layout.findViewById(viewId);
        // The tag is how the shared listener learns which action was tapped; only TextViews get
        // the regular font.
        setCall.setTag(actionType);
        setCall.setOnClickListener(setRingtone);
        if (setCall instanceof TextView) {
            ((TextView) setCall).setTypeface(fontRegular);
        }
    }

    /**
     * Builds MediaStore values with one boolean column per SET_TYPE, named by getType and true
     * only for the requested type. For ALARM, the alarm column is true and every other type's
     * column is false. The file is copied first; a null copy shows a permission toast and returns
     * null. Any existing row for the same path is deleted before the insert, so re-setting the
     * same file leaves one row. It returns the inserted Uri, or null when the content Uri is null
     * or the insert throws. SetRingtoneTask calls it off the UI thread, which is why showToast
     * posts to the UI thread.
     */
    private Uri getRingtoneUri(Ringtone ringtone, SET_TYPE setFor) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

        for (SET_TYPE type : SET_TYPE.values()) {
            values.put(type.getType(), type.getType().equals(setFor.getType()));
        }
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        File file = Commons.copyRing(this, ringtone, setFor);
        if (file == null) {
            showToast(R.string.permission_denied);
            return null;
        }

        if (setFor == SET_TYPE.DOWNLOAD) {
            // For a download, the ringtone records its built code and the copied file path.
            ringtone.buildCode();
            ringtone.file(file.getPath());
        }
        try {
            values.put(MediaStore.Audio.Media.ARTIST, "ringtones");
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());

            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

            if (contentUri != null) {
                return getContentResolver().insert(contentUri, values);
            }
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
        }
        return null;
    }

    /**
     * status and ringUri are written by SetRingtoneTask.doInBackground and read back in
     * onPostExecute. isRequestSetRingtone and currentActionType track an action waiting on
     * permission.
     */
    private boolean status = true;
    private Uri ringUri = null;
    private boolean isRequestSetRingtone = false;
    private SET_TYPE currentActionType;

    /**
     * A null Uri fails with the type's error toast unless it is a DOWNLOAD of a ringtone that is
     * no longer online. Examples: null Uri with RINGTONE gives the error toast, null Uri with a
     * local DOWNLOAD falls through to the success path, and a real Uri with ALARM sets the system
     * default for getMediaType. Any exception while setting the default returns before saving,
     * with an extra toast for SecurityException. On success it stores the ringtone id under the
     * type's key, shows the success toast, sets isFinish and shows the interstitial.
     */
    private void processSetRingtone(Uri uriDownload, final SET_TYPE actionType, Ringtone ringtone) {
        if (uriDownload == null && (actionType != SET_TYPE.DOWNLOAD || ringtone.isOnline())) {
            showToast(actionType.getNok());
        } else {

            if (actionType != SET_TYPE.DOWNLOAD) {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), actionType.getMediaType(), uriDownload);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof SecurityException) {
                        showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    }
                    return;
                }
            }
            RingtonePreferences.getInstance().putValue(actionType.getKeySave(), ringtone.getId());
            showToast(actionType.getOk());
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        }
    }

    /**
     * Toggles the stored favorites list. It returns true only when the ringtone was added, so the
     * caller shows the success toast for an add and the error toast for a removal or failure. An
     * added ringtone is moved from playing to stop before storing, placed first in the list, and
     * its like count is sent in the background.
     */
    private boolean eventClickFavorite() {
        Context context = getApplicationContext();
        boolean status = false;
        try {
            List<Ringtone> result = Commons.getRingtoneFavorite(getApplicationContext());

            if (result.remove(ringtone)) {
                imgFavorite.setImageResource(R.drawable.icon_add_favorite);
                textFavorite.setText(getString(R.string.add_favorite));
            } else {
                if (ringtone.getStatus().equals(Commons.Status.playing)) {
                    ringtone.setStatus(Commons.Status.stop);
                }
                result.add(0, ringtone.favorite(true));
                imgFavorite.setImageResource(R.drawable.icon_delete_favorite);
                textFavorite.setText(getString(R.string.remove_favorite));
                status = true;
                try {
                    ringtone.upLike();
                    sendCountFavoriteTask = new SendCountFavoriteTask(this);
                    sendCountFavoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ringtone.getId());
                } catch (Exception e) {
                    Commons.LOG(e);
                    return status;
                }
            }
            Commons.saveRingtoneFavorite(context, result);
        } catch (Exception ex) {
            Commons.LOG(ex);
        }
        return status;
    }

    /**
     * checkPermission(REQUEST_PERMISSION_READ_WRITE) returning false means the permission is still
     * pending; the result arrives in onRequestPermissionsResult.
     */
    private void deleteRingtone() {
        if (!checkPermission(REQUEST_PERMISSION_READ_WRITE)) {
            return;
        }

        // On yes: resets the player, deletes the file, and clears the cached download list, as
        // SetRingtoneTask also does after a download. It then marks the ringtone online with an
        // empty file path, tells every adapter listener with UpdateDownloadList, and closes the
        // screen. No does nothing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.confirm_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RingtonePlayer.getInstance().reset();
                Commons.deleteRing(getApplicationContext(), ringtone.getFile(), deleteListener);
                Commons.listDownloads = null;
                // Listeners receive the ringtone in this state, online with no file.
                ringtone.online(true).file("");
                List<EventListener<Ringtone>> listeners = ListRingtoneAdapter.getUpdateEventListeners();
                for (EventListener listener : listeners) {
                    listener.onEvent(new Event<Ringtone>(Commons.UpdateDownloadList, ringtone));
                }
                finish();
                getMainApplication().recordEvent("DeleteRingtone", "DeleteRingtone", "1");
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();
        dialog.show();
    }

    /**
     * Uses the short duration.
     */
    private void showToast(final int msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    private void showToast(final int msg, final int duration) {
        // Posts to the UI thread so getRingtoneUri can call it from the task's background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, duration).show();
                } catch (Exception ex) {
                    Commons.LOG(ex, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * The ringtone id, parsed as an int, doubles as the player's position. A different position
     * starts new playback with the waiting bar shown. The same position rebinds the views and
     * toggles between pause and resume.
     */
    private View.OnClickListener playRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ringtone == null) {
                return;
            }
            int pos = Integer.valueOf(ringtone.getId());

            try {
                if (mPlayer.getPos() != pos) {
                    showWaitingBar();
                    mPlayer.setCurrentPos(pos);
                    mPlayer.play(ringtone, DetailActivity.this, seekBar, imgPlay);
                    currentTime.setVisibility(View.VISIBLE);
                    maxTime.setVisibility(View.VISIBLE);
                } else {
                    mPlayer.setChangeView(seekBar, imgPlay);
                    hideWaitingBar();
                    mPlayer.pauseResume();
                }
            } catch (Exception ex) {
                Commons.LOG(ex, "Ringtones", "error item click at ringtone:" + pos);
            }
        }
    };

    private View.OnClickListener setRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view with no tag falls back to RINGTONE.
            SET_TYPE actionType = (SET_TYPE) v.getTag();
            if (actionType == null) {
                actionType = SET_TYPE.RINGTONE;
            }
            MainApplication application = getMainApplication();
            if (ringtone == null) {
                application.recordEvent("SetRingtoneError", "error_ring_null", "1");
                return;
            }

            application.recordEvent(actionType.shortName(), actionType.shortName(), "1");
            // FAVORITE is handled locally and needs no network; other actions on an online
            // ringtone need a connection.
            if (actionType == SET_TYPE.FAVORITE) {
                if (eventClickFavorite()) {
                    showToast(actionType.getOk());
                } else {
                    showToast(actionType.getNok());
                }
                return;
            } else if (ringtone.isOnline() && !InternetChecker.isNetworkConnected(getApplicationContext())) {
                showToast(R.string.internet_disconnected);
                return;
            }
            // Pauses playback before any set or download starts.
            if (RingtonePlayer.getInstance().isMediaPlaying()) RingtonePlayer.getInstance().pause();
            isRequestSetRingtone = true;
            currentActionType = actionType;
            // DOWNLOAD skips the permission confirmation. For other types, when
            // showPermissionConfirm returns true, currentActionType stays set and the set resumes
            // from onResume, onRequestPermissionsResult or the "Dialog" broadcast.
            if (currentActionType == SET_TYPE.DOWNLOAD) {
                currentActionType = null;
                postRequestPermission(actionType);
            } else {
                if (!showPermissionConfirm(true)) {
                    currentActionType = null;
                    postRequestPermission(actionType);
                }
            }
        }
    };

    /**
     * Holds the activity weakly, so a copy still running does not keep a closed activity alive.
     * actionType is saved in doInBackground for onPostExecute to read.
     */
    private static class SetRingtoneTask extends AsyncTask<ObjectInput, Integer, Ringtone> {
        private WeakReference<DetailActivity> weakReference;
        private SET_TYPE actionType;

        private SetRingtoneTask(DetailActivity detailActivity) {
            weakReference = new WeakReference<DetailActivity>(detailActivity);
        }

        @Override
        public Ringtone doInBackground(ObjectInput... param) {
            DetailActivity detailActivity = weakReference.get();
            if (detailActivity == null || detailActivity.getApplicationContext() == null) {
                return null;
            }

            ObjectInput objectInput = param[0];
            Ringtone ringtone = objectInput.ringtone;
            actionType = objectInput.actionType;
            // Runs the MediaStore copy on the background thread and stores the Uri and success
            // flag on the activity.
            detailActivity.ringUri = detailActivity.getRingtoneUri(ringtone, objectInput.actionType);
            detailActivity.status = detailActivity.ringUri != null;
            return ringtone;
        }

        @Override
        public void onPostExecute(Ringtone ringtone) {
            DetailActivity detailActivity = weakReference.get();
            // Does nothing visible if the activity is gone or no ringtone came back.
            if (detailActivity == null || detailActivity.getApplicationContext() == null || ringtone == null) {
                this.cancel(true);

            } else {
                detailActivity.waitText.setVisibility(View.GONE);
                detailActivity.hideWaitingBar();

                try {
                    // A successful download counts the download and caches a stopped, offline
                    // clone. Its index is the cache size plus one, so with 3 cached entries it
                    // gets 4. The download list cache is then cleared and adapter listeners are
                    // told. The first download ever opens the download page and flips
                    // FIRST_DOWNLOAD so it opens only then.
                    if (actionType == SET_TYPE.DOWNLOAD && detailActivity.status) {
                        RingtonePreferences preferences = RingtonePreferences.getInstance();
                        Set<String> cachedDownloaded = preferences.getStringSet(RingtonePreferences.ReferenceKey.RINGTONE_CACHE_DATA);
                        Ringtone clone = ringtone.upCountDown().online(false).setStatus(Commons.Status.stop).clone();
                        cachedDownloaded.add(clone.setIndex(cachedDownloaded.size() + 1).toString());
                        preferences.putStringSet(RingtonePreferences.ReferenceKey.RINGTONE_CACHE_DATA, cachedDownloaded);
                        Commons.listDownloads = null;
                        List<EventListener<Ringtone>> listeners = ListRingtoneAdapter.getUpdateEventListeners();
                        for (EventListener listener : listeners) {
                            listener.onEvent(new Event<Ringtone>(Commons.UpdateDownloadList, ringtone));
                        }

                        if (preferences.isFirstDownload()) {
                            preferences.putBoolean(RingtonePreferences.ReferenceKey.FIRST_DOWNLOAD, false);
                            detailActivity.openDownloadPage();
                        }
                    }

                    // && binds tighter than ||, so this runs when a Uri exists or when the action
                    // is a DOWNLOAD of a ringtone that is not online. The id is then reported
                    // through sendRequestDone.
                    if (detailActivity.ringUri != null || actionType == SET_TYPE.DOWNLOAD && !ringtone.isOnline()) {
                        detailActivity.processSetRingtone(detailActivity.ringUri, actionType, ringtone);
                        detailActivity.sendRequestDone(ringtone.getId());
                    }
                } catch (Exception ex) {
                    Commons.LOG(ex);
                }
            }
        }
    }

    private View.OnClickListener deleteRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteRingtone();
        }
    };

    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The match on the "SendFrom" extra ignores case. "MainApplication" closes the screen
            // only when isFinish is set. "Dialog" carries the user's answer to the permission
            // prompt: approval calls the inherited checkPermission, and rejection shows a toast.
            String receive = intent.getStringExtra("SendFrom");
            if (receive != null && receive.equalsIgnoreCase("MainApplication")) {
                if (isFinish) finish();
            } else if (receive != null && receive.equalsIgnoreCase("Dialog")) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    checkPermission();
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            }
        }
    }

    private RingtonePlayer.OnPlayRingStateListener playRingtoneListener = new RingtonePlayer.OnPlayRingStateListener() {
        @Override
        public void onPlay(Ringtone ringtone) {
            hideWaitingBar();
            mPlayer.setChangeView(seekBar, imgPlay);
            // Resetting maxPosition makes the next seek bar tick read the new duration; the first
            // tick comes 300 ms after play.
            maxPosition = 0;
            if (threadHandler != null) {
                try {
                    threadHandler.postDelayed(seekBarThread, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPause(Ringtone ringtone) {
        }

        @Override
        public void onBeforePlay(Ringtone ringtone) {
            // The waiting bar is shown only for online ringtones, which must load before sound
            // starts.
            if (ringtone != null && ringtone.isOnline()) {
                keepScreenOn();
                showWaitingBar();
            }
        }

        @Override
        public void onStop(Ringtone ringtone) {
            // Lets the screen sleep again once playback stops.
            clearScreenOn();
            hideWaitingBar();
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideWaitingBar();
        }

        @Override
        public void onResume(Ringtone ringtone) {
            mPlayer.setChangeView(seekBar, imgPlay);
        }
    };

    /**
     * 0 means the duration has not been read yet.
     */
    private int maxPosition = 0;

    /**
     * Runs on threadHandler and reposts itself every 10 ms. It stops reposting when the player
     * reports a position of 0 or less. The shown time is the position plus 1000 ms: at 28500 ms of
     * a 29000 ms track it shows 29500, which reaches the duration, so the player resets and the
     * label shows the empty time.
     */
    private class UpdateSeekBarThread implements Runnable {
        @Override
        public void run() {
            if (maxPosition == 0) {
                maxPosition = mPlayer.getDuration();
                maxTime.setText(millisecondsToString(maxPosition));
            }
            int currentPosition = mPlayer.getOriginCurrentPosition();
            if (currentPosition <= 0) {
                return;
            }
            currentPosition = currentPosition + 1000;
            currentTime.setText(millisecondsToString(currentPosition));
            if (currentPosition >= mPlayer.getDuration()) {
                mPlayer.reset();
                currentTime.setText(R.string.empty_time);
            }
            threadHandler.postDelayed(this, 10);
        }
    }

    private RingActionListener deleteListener = new RingActionListener() {
        @Override
        public void onCompleted() throws IOException {
            // Called by Commons.deleteRing after the delete.
            showToast(R.string.delete_msg);
        }
    };

    private String millisecondsToString(long milliseconds) {
        // Seconds are not zero-padded: 65000 ms becomes "1:5".
        return TimeUnit.MILLISECONDS.toMinutes(milliseconds) + ":" + TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
    }

    /**
     * Static with no activity reference, so it can finish after the screen closes. It sends the
     * download callback for an id only if the id parses above 0 and is not yet in downloadedIds.
     */
    private static class SendRequestRingtoneTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... param) {
            Integer idFile = getIntegerRingId(param[0]);
            if (idFile > 0 && !downloadedIds.contains(idFile)) {
                downloadedIds.add(idFile);
                URLBuilder.DownloadURL callbackUrl = URLBuilder.getInstance().download().callbackWith(param[0]);
                HttpGetService.getSourceWithLogging(callbackUrl, false);
            }
            return null;
        }


    }

    private void sendRequestDone(String idFile) {
        // Uses plain execute, the default serial executor.
        new SendRequestRingtoneTask().execute(idFile);
    }


    /**
     * Messages are handled only while the activity is still reachable. Runnables posted with
     * postDelayed are run by Handler directly and skip handleMessage.
     */
    private static class PlayingHandler extends Handler {
        WeakReference<DetailActivity> activityRef;

        private PlayingHandler(DetailActivity activity) {
            activityRef = new WeakReference<DetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DetailActivity activity = activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Sends the favorite count only if the activity is still alive when the background work
     * starts.
     */
    private static class SendCountFavoriteTask extends AsyncTask<String, Void, Void> {

        private WeakReference<DetailActivity> weakReference;


        private SendCountFavoriteTask(DetailActivity detailActivity) {
            weakReference = new WeakReference<DetailActivity>(detailActivity);
        }

        @Override
        protected Void doInBackground(String... param) {
            DetailActivity activity = weakReference.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return null;
            }
            String id = param[0];
            HttpGetService.sendFavorite(id);
            return null;
        }
    }

    /**
     * Opens UserActivity with custom enter and exit animations; the returned value is always true.
     */
    private boolean openDownloadPage() {
        Intent intent = new Intent(getApplicationContext(), UserActivity.class);
        Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.show_activity, R.anim.hide_activity).toBundle();
        startActivity(intent, bundle);
        return true;
    }

    /**
     * Bundles the ringtone and action into the single parameter SetRingtoneTask takes.
     */
    private class ObjectInput {
        private ObjectInput(Ringtone ringtone, SET_TYPE actionType) {
            this.ringtone = ringtone;
            this.actionType = actionType;
        }

        private SET_TYPE actionType;
        private Ringtone ringtone;
    }
}
