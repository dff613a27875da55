package com.bytedance.embedapplog;

/**
 * The OAID fetch's trace lines, through TeaLog: trace when logging is on, traceDebug only when
 * the debug flag is on as well.
 */
final class TraceLogger {

    static void trace(String tag, String msg) {
        TeaLog.debug(tag + " " + msg, null);
    }

    static void traceDebug(String tag, String msg) {
        if (TeaLog.debugEnabled) {
            trace(tag, msg);
        }
    }
}
