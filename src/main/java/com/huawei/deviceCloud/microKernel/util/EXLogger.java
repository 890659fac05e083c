/*
 * Each level method builds the message with join and the throwable with throwable, then hands both
 * to the matching android.util.Log call under one tag.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.util.Log;

/**
 * Logs its arguments joined into one message; a Throwable as the last argument goes to the log
 * with its stack trace.
 */
public final class EXLogger {
    private static final String TAG = "MicroKernel";
    private static final EXLogger INSTANCE = new EXLogger();

    public static EXLogger getInstance() {
        return INSTANCE;
    }

    public void d(Object... args) {
        Log.d(TAG, join(args), throwable(args));
    }

    public void i(Object... args) {
        Log.i(TAG, join(args), throwable(args));
    }

    public void w(Object... args) {
        Log.w(TAG, join(args), throwable(args));
    }

    public void e(Object... args) {
        Log.e(TAG, join(args), throwable(args));
    }

    /**
     * Appends every non-Throwable argument with no separator, so d("size ", 3) logs "size 3"; a
     * Throwable anywhere is dropped from the text, even one not last.
     */
    private static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (!(arg instanceof Throwable)) {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    /**
     * Empty arguments give null.
     */
    private static Throwable throwable(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
