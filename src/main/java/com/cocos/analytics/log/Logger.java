package com.cocos.analytics.log;

import android.util.Log;

/**
 * Writes the analytics SDK's messages to the system log under one tag.
 */
public final class Logger {
    private static final String TAG = "CocosAnalytics";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Passes the exception itself as well, so the log shows its stack trace.
     */
    public static void exception(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
