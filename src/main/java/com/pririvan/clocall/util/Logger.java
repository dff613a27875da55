/*
 * Writes each message to logcat under the one tag CloCall, at the priority its method names; d,
 * log, i and e only forward to debug, info and error.
 */
package com.pririvan.clocall.util;

import android.util.Log;

/**
 * The app's logger: every message goes to logcat under one tag.
 */
public class Logger {
    private static final String TAG = "CloCall";

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg) {
        error(msg);
    }

    /**
     * Logcat prints the throwable's stack trace below the message, at error priority.
     */
    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
