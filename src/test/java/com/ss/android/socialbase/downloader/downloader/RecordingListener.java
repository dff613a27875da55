/*
 * Records what a download reports, in volatile fields, so that a test thread polling them sees
 * writes made on the engine's threads. Each callback sets a flag, keeps the error or counts a
 * retry, and only the test itself clears a field again.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.aidl.depend.DownloadListener;

/** A download listener for the engine tests that keeps what it was told. */
public class RecordingListener implements DownloadListener {
    public volatile boolean progressed;
    public volatile boolean success;
    public volatile boolean paused;
    public volatile boolean canceled;
    public volatile int retries;
    public volatile BaseException error;

    @Override
    public void onWaiting(DownloadInfo info) {
        // The waiting callback is the only one that sets progressed.
        progressed = true;
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        success = true;
    }

    @Override
    public void onError(DownloadInfo info, BaseException e) {
        // Only the latest error is kept, since a later onError overwrites an earlier one.
        error = e;
    }

    @Override
    public void onPause(DownloadInfo info) {
        paused = true;
    }

    @Override
    public void onCancel(DownloadInfo info) {
        canceled = true;
    }

    @Override
    public void onRetry(DownloadInfo info, BaseException e) {
        retries++;
    }
}
