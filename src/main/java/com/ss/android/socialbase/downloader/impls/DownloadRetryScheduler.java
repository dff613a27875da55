/*
 * A single instance keeps at most one pending retry per task id, each posted on the main-thread
 * handler. scheduleRetry replaces a task's earlier retry with a new delayed one. resumeRetry runs
 * every pending retry at once. Each retry removes its own entry before resuming the failed task.
 */
package com.ss.android.socialbase.downloader.impls;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import sdk.download.core.common.base.setting.DownloadSettings;

/**
 * Restarts failed tasks later: after the task's "retry_schedule" minutes, or at once when
 * another download connects (the network works again).
 */
public class DownloadRetryScheduler {
    private static final DownloadRetryScheduler INSTANCE = new DownloadRetryScheduler();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> scheduled = new SparseArray<>();

    public static DownloadRetryScheduler getInstance() {
        return INSTANCE;
    }

    public void scheduleRetry(DownloadInfo info) {
        final int id = info.getId();
        // The setting is in minutes. A value of 5 gives 300000 ms, and the default of 0 runs the
        // retry on the next main-loop pass.
        long delayMillis = DownloadSettings.obtain(id).optInt("retry_schedule", 0) * 60_000L;
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                synchronized (scheduled) {
                    // The entry is removed before resuming, so a retry scheduled by the resume
                    // itself is not erased afterwards.
                    scheduled.remove(id);
                }
                DownloadComponentManager.getDownloadService().resumeFailedTask(id);
            }
        };
        synchronized (scheduled) {
            Runnable old = scheduled.get(id);
            // The earlier callback is cancelled, so a task never has two retries queued.
            if (old != null) {
                handler.removeCallbacks(old);
            }
            scheduled.put(id, retry);
        }
        handler.postDelayed(retry, delayMillis);
    }

    public void resumeRetry() {
        synchronized (scheduled) {
            for (int i = 0; i < scheduled.size(); i++) {
                Runnable retry = scheduled.valueAt(i);
                // Each retry is taken off its delay and posted to run right away. Its entry stays
                // in the map until the runnable runs and removes it.
                handler.removeCallbacks(retry);
                handler.post(retry);
            }
        }
    }
}
