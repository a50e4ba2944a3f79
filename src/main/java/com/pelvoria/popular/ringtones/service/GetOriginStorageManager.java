/*
 * Runs a periodic server request on its own background HandlerThread. The request updates
 * URLBuilder storage paths and, in one case, the language and the stored country. startProcess
 * resets state and schedules a self-repeating delayed task, plus an immediate request on the first
 * run. pauseProcess skips requests without stopping the loop, and cancelProcess tears the thread
 * down. Teardown waits while a request is in flight: stop() does nothing then, and
 * requestOriginStorage calls stop() itself when it finishes.
 */
package com.pelvoria.popular.ringtones.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.model.OriginStorage;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.URLBuilder;

public class GetOriginStorageManager {
    private static GetOriginStorageManager instance;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Zero until the first request completes; while it is zero, runProcess also posts an immediate
     * request.
     */
    private int runCounter = 0;

    private boolean isPause = true;
    private boolean isStop = true;
    private boolean isWaitingToDone = false;

    private GetOriginStorageManager() {
        runCounter = 0;
        handlerThread = new HandlerThread("GetOriginStorageManager", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
    }

    public static GetOriginStorageManager getInstance() {
        if (instance == null)
            synchronized (GetOriginStorageManager.class) {
                instance = new GetOriginStorageManager();
            }
        return instance;
    }

    public void pauseProcess() {
        isPause = true;
    }

    public void resumeProcess() {
        isPause = false;
        isStop = false;
        isWaitingToDone = false;
    }

    public void startProcess() {
        runCounter = 0;
        resumeProcess();
        runProcess();
    }

    /**
     * The Handler is created lazily on the background looper and is dropped in stop().
     */
    private Handler getHandler() {
        if (handler == null) handler = new Handler(handlerThread.getLooper());
        return handler;
    }

    private void runProcess() {
        // The interval is multiplied by 1000, so the default of 60 gives a 60,000 ms delay.
        long delay = 1000L * RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.ORIGIN_STORAGE_INTERVAL, 60);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once stop() has nulled the thread or isStop is set, the chain ends here
                    // without rescheduling. Otherwise it reposts itself, whether or not a request
                    // was made.
                    if (handlerThread == null) return;
                    if (isStop) return;
                    if (!isWaitingToDone && !isPause) requestOriginStorage();
                    runProcess();
                } catch (Exception e) {
                    Commons.LOG(e);
                }
            }
        }, delay);


        if (runCounter == 0) getHandler().post(new Runnable() {
            @Override
            public void run() {
                requestOriginStorage();
            }
        });

    }

    public void cancelProcess() {
        isStop = true;
        pauseProcess();
        stop();
    }

    /**
     * Quits the looper and clears the singleton only when a stop was requested and no request is
     * in flight, so the next getInstance builds a fresh thread.
     */
    private void stop() {
        if (isStop && !isWaitingToDone) {
            if (handlerThread != null) {
                handlerThread.quit();
                handler = null;
                handlerThread = null;
            }
            instance = null;
        }
    }

    public void requestOriginStorage() {
        try {
            // Set before the request so that cancelProcess defers teardown and the periodic task
            // skips overlapping calls.
            isWaitingToDone = true;
            OriginStorage originStorage = HttpGetService.getOriginStorage();
            if (originStorage != null) {
                URLBuilder urlBuilder = URLBuilder.getInstance();
                if (!TextUtils.isEmpty(originStorage.getFolderSupport()))
                    urlBuilder.setFolderSupport(originStorage.getFolderSupport());
                if (!TextUtils.isEmpty(originStorage.getStorageNCVN()))
                    urlBuilder.setStorageNCVN(originStorage.getStorageNCVN());
                if (!TextUtils.isEmpty(originStorage.getStorageOrigin()))
                    urlBuilder.setStorageOrigin(originStorage.getStorageOrigin());
                // The language is replaced only when the current one contains "ot", the server's
                // does not, and the server's is longer than three characters. The saved country is
                // everything after the third character, so "en_US" stores "US".
                if (urlBuilder.getLangCountry().toLowerCase().contains("ot") && !originStorage.getLang().toLowerCase().contains("ot") && originStorage.getLang().length() > 3) {
                    urlBuilder.setLangCountry(originStorage.getLang());
                    RingtonePreferences.getInstance().putValue(RingtonePreferences.ReferenceKey.COUNTRY_KEY, originStorage.getLang().substring(3));
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "RequestOriginStorage failed");
        }
        isWaitingToDone = false;
        runCounter = 1;
        stop();
    }
}
