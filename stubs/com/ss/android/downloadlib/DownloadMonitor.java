package com.ss.android.downloadlib;

import com.ss.android.socialbase.downloader.exception.BaseException;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Reports the library's own faults to the ad SDK's monitor. Monitoring only records, and that
 * monitor is not part of this build, so the report is a no-op.
 */
public class DownloadMonitor {
    public static class ErrorReporter {
        public static void report(long id, BaseException e) {
        }
    }
}
