/*
 * Sends messages to DownloaderLogger, at debug level without a throwable and at error level with
 * one.
 */
package com.ss.android.downloadlib.util;

import app.downloader.log.DownloaderLogger;

/** The download library's log, on the downloader's. */
public class Logger {
    public static void log(String tag, String message, Throwable t) {
        if (t == null) {
            DownloaderLogger.debug(tag, message);
        } else {
            DownloaderLogger.error(tag, message, t);
        }
    }
}
