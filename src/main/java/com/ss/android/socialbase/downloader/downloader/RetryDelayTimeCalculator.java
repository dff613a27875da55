package com.ss.android.socialbase.downloader.downloader;

/** Decides how long a task waits before its next retry. */
public interface RetryDelayTimeCalculator {
    long calculateRetryDelay(int downloadId, int retryCount);
}
