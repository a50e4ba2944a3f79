package com.pelvoria.popular.ringtones;

import com.pelvoria.popular.ringtones.common.Commons;

/**
 * Default handler installed by BaseActivity: logs the exception, then hands it on to the handler
 * that was the default before it.
 */
public class RingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;

    public RingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Commons.LOG(throwable, "RingUncaughtExceptionHandler", thread.getName());
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
