package com.oblebex.CrashingReport;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Reports an uncaught exception with the screen it happened on, then hands it to the handler
 * that was installed before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String page;
    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionHandler(Activity activity) {
        this(activity, activity.getClass().getSimpleName());
    }

    public ExceptionHandler(Activity activity, String page) {
        this.page = page;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("ExceptionHandler", "Crash on " + page, throwable);
        Crashlytics.logException(throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
