/*
 * A thin wrapper over android.util.Log with the fixed tag "TeaLog". Only debug is gated by
 * logEnabled; warn, info and both error methods always log, and printError pairs the throwable
 * with a fixed message.
 */
package com.bytedance.embedapplog;

import android.util.Log;

public class TeaLog {
    public static boolean logEnabled;
    public static boolean debugEnabled;

    public static void debug(String msg, Throwable th) {
        if (logEnabled) {
            Log.d("TeaLog", msg, th);
        }
    }

    public static void printError(Throwable th) {
        Log.e("TeaLog", "U SHALL NOT PASS!", th);
    }

    public static void warn(String msg, Throwable th) {
        Log.w("TeaLog", msg, th);
    }

    public static void logError(String msg, Throwable th) {
        Log.e("TeaLog", msg, th);
    }

    public static void info(String msg, Throwable th) {
        Log.i("TeaLog", msg, th);
    }
}
