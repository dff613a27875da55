/*
 * Drains segments from a SegmentSource on the calling thread, hands each one to the SegmentHandler
 * attached to it, and returns it to the ISegmentPool. Once at least 64 KiB has been written, and
 * no more than once per 100 ms, it reports progress to the DownloadCallback, checks whether the
 * download may continue, and may sync. A sync flushes and syncs every queued SegmentWriteTask,
 * then saves the segment offsets and the DownloadInfo through the DownloadDao. Both task lists are
 * only touched under the instance lock. pause and cancel only raise volatile flags, which the loop
 * checks after each write.
 */
package com.ss.android.socialbase.downloader.segment;

import android.os.SystemClock;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.RestrictedDownloadException;
import com.ss.android.socialbase.downloader.exception.StopWritingException;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.watchdog.DownloadCallback;
import app.downloader.sdk.core.base.env.DownloadEnvironment;
import app.downloader.log.DownloaderLogger;
import lib.download.sdk.core.base.monitor.DownloadMonitor;
import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.sdk.app.common.core.status.AppStatusManager;
import downloader.ipc.DownloadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 多段下载的 文件 分段 写实现
 */
class MultiSegmentWriter {
    private final DownloadInfo downloadInfo;
    private final DownloadDao downloadCache;
    /**
     * These tasks are flushed, synced and have their offsets saved on every doSync, and all of
     * them are closed when loopAndWrite ends.
     */
    private final List<SegmentWriteTask> queuedTasks = new LinkedList<>();
    /**
     * These tasks received an end marker (size -1). The next doSync closes them and drops them
     * from queuedTasks, after their final offsets have been collected.
     */
    private final List<SegmentWriteTask> removedTasks = new ArrayList<>();
    private final DownloadCallback downloadCallback;
    private final DownloadSettings settings;
    /**
     * When true, a sync happens purely by elapsed time, using the foreground or background
     * interval. Otherwise shouldSync applies byte and time thresholds, or the callback can force a
     * sync.
     */
    private final boolean syncStrategy;
    private final long syncIntervalFg;
    private final long syncIntervalBg;
    private final boolean monitorRw;
    private final AppStatusManager appStatusManager;
    /**
     * This is updated only after a doSync whose task syncs all succeeded. It is the baseline for
     * the 64 KiB threshold in shouldSync.
     */
    private volatile long lastSyncBytes = 0;
    /**
     * Only checkSync sets this. The final sync in the finally block does not move it.
     */
    private volatile long lastSyncTime = 0;
    private final ISegmentPool pool;
    private volatile boolean paused = false;
    private volatile boolean canceled = false;
    /**
     * Holds the error this run rethrows, which is also passed to DownloadMonitor. A non-null value
     * stops a later sync error from being rethrown in the finally block.
     */
    private BaseException failedException;
    /**
     * Lets the loop skip reading both flags after every segment unless pause or cancel has been
     * called.
     */
    private volatile boolean stateChanged = false;
    /**
     * Accumulates nanoseconds spent in doSync while monitorRw is on. It is never reset, so it
     * covers every loopAndWrite call on this instance.
     */
    private long syncTimeNs;

    MultiSegmentWriter(DownloadInfo info, DownloadCallback rateMonitor, ISegmentPool pool) {
        this.downloadInfo = info;
        this.downloadCache = DownloadComponentManager.getDownloadDataCache();
        this.downloadCallback = rateMonitor;
        this.pool = pool;
        this.appStatusManager = AppStatusManager.getInstance();
        this.settings = DownloadSettings.obtain(info.getId());
        this.syncStrategy = this.settings.optInt("sync_strategy", 0) == 1;
        if (this.syncStrategy) {
            // With the defaults, a sync happens every 5000 ms in the foreground and every 1000 ms
            // in the background. Any configured value below 500 is raised to 500; for example, 200
            // becomes 500.
            long intervalFg = this.settings.optInt("sync_interval_ms_fg", 5000);
            long intervalBg = this.settings.optInt("sync_interval_ms_bg", 1000);
            this.syncIntervalFg = Math.max(intervalFg, 500);
            this.syncIntervalBg = Math.max(intervalBg, 500);
        } else {
            this.syncIntervalFg = 0;
            this.syncIntervalBg = 0;
        }
        this.monitorRw = this.settings.getInt("monitor_rw") == 1;
    }

    /**
     * The loop notices this only after the current segment has been written, then returns through
     * the finally block, which still runs a final sync.
     */
    public void pause() {
        this.paused = true;
        this.stateChanged = true;
    }

    /**
     * Like pause, except that the finally block skips the final sync, so offsets written since the
     * last sync are not persisted.
     */
    public void cancel() {
        this.canceled = true;
        this.stateChanged = true;
    }

    /**
     * This loop has no normal exit: it leaves only by returning after pause or cancel, or by an
     * exception. Every segment taken must carry a handler.
     */
    void loopAndWrite(SegmentSource sources) throws BaseException {
        if (this.paused || this.canceled) {
            return;
        }
        DownloadEnvironment.refresh();
        this.failedException = null;
        DownloadInfo downloadInfo = this.downloadInfo;
        DownloadCallback downloadCallback = this.downloadCallback;
        ISegmentPool writerPool = this.pool;
        long startBytes = downloadInfo.getCurBytes();
        long startNanos = System.nanoTime();
        boolean monitor = this.monitorRw;
        long readTimeNs = 0;
        long writeTimeNs = 0;
        // Counts bytes written but not yet reported to the callback.
        int pendingBytes = 0;
        try {
            downloadInfo.markStreamOpened();
            long nanoTime = 0;
            // Because this starts at 0, the first 64 KiB threshold is checked immediately.
            long lastCheckTime = 0;
            while (true) {
                if (monitor) {
                    nanoTime = System.nanoTime();
                }
                Segment take = sources.take();
                if (monitor) {
                    readTimeNs += System.nanoTime() - nanoTime;
                }
                int bytesRead = take.size;
                // A size of -1 is an end marker. Its task is scheduled for removal and the segment
                // is recycled without being written, and then taking continues.
                if (bytesRead == -1) {
                    addRemovedTask(take.handler);
                    writerPool.enqueue(take);
                    continue;
                }
                if (monitor) {
                    nanoTime = System.nanoTime();
                }
                take.handler.write(take);
                if (monitor) {
                    writeTimeNs += System.nanoTime() - nanoTime;
                }
                writerPool.enqueue(take);
                if (this.stateChanged) {
                    if (this.paused || this.canceled) {
                        return;
                    }
                    this.stateChanged = false;
                }
                pendingBytes += bytesRead;
                // Example: with 8 KiB segments, the check becomes due after the 8th segment. If
                // 100 ms have not yet passed since the last check, the count keeps growing until a
                // later segment arrives after the 100 ms mark.
                if (pendingBytes >= 65536) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    if (uptimeMillis - lastCheckTime > 100) {
                        // The return value forces a sync only when syncStrategy is off, because
                        // checkSync ignores it otherwise.
                        boolean force = downloadCallback.onProgress(pendingBytes);
                        pendingBytes = 0;
                        checkSync(uptimeMillis, force);
                        if (!DownloadEnvironment.skipStateCheck) {
                            if (!downloadInfo.canKeepDownloading()) {
                                throw new StopWritingException();
                            }
                            if (downloadInfo.isOnlyWifi() && !downloadInfo.isAllowedByNetwork()) {
                                throw new RestrictedDownloadException();
                            }
                        }
                        lastCheckTime = uptimeMillis;
                    }
                }
            }
        } catch (SegmentException ex) {
            // A SegmentException is always recorded and rethrown, even while paused or canceled.
            this.failedException = ex;
            throw ex;
        } catch (BaseException ex) {
            // If ignore_base_ex_on_stop_status is set and the writer is paused or canceled, the
            // exception is swallowed and the method returns normally after the finally block.
            if (!this.settings.optBoolean("ignore_base_ex_on_stop_status") || !this.paused && !this.canceled) {
                if (DownloaderLogger.isDebugEnabled()) {
                    ex.printStackTrace();
                }
                DownloaderLogger.error("MultiSegmentWriter", "loopAndWrite:  BaseException e = " + ex);
                this.failedException = ex;
                throw ex;
            }
        } catch (Throwable ex) {
            // Other throwables are turned into a BaseException only while not stopped. If
            // rethrowAsBaseException does not throw, the error is dropped.
            if (!this.paused && !this.canceled) {
                if (DownloaderLogger.isDebugEnabled()) {
                    ex.printStackTrace();
                }
                DownloaderLogger.error("MultiSegmentWriter", "loopAndWrite:  e = " + ex);
                try {
                    DownloadUtils.rethrowAsBaseException(ex, "loopAndWrite");
                } catch (BaseException e) {
                    this.failedException = e;
                    throw e;
                }
            }
        } finally {
            // report the bytes not yet counted, persist progress and release the write tasks
            if (pendingBytes > 0) {
                try {
                    // Failures here are ignored so that they cannot replace the pending exception
                    // or skip the sync and close steps.
                    downloadCallback.onProgress(pendingBytes);
                } catch (Throwable ignored) {
                }
            }
            Throwable syncError = null;
            if (!this.canceled) {
                try {
                    doSync();
                } catch (Throwable th) {
                    syncError = th;
                    DownloaderLogger.error("MultiSegmentWriter", "loopAndWrite: finally sync, e = " + syncError);
                }
            }
            // Because queuedTasks is cleared, a later loopAndWrite has no tasks to sync until
            // addQueuedTask is called again.
            synchronized (this) {
                closeTasks(this.queuedTasks);
                this.queuedTasks.clear();
            }
            // This is the growth of DownloadInfo's current bytes across this call.
            long writtenBytes = downloadInfo.getCurBytes() - startBytes;
            long costNanos = System.nanoTime() - startNanos;
            DownloadMonitor.monitorSegmentWrite(this.settings, downloadInfo, downloadInfo.getDownloadTime(), null,
                    this.paused, this.canceled, this.failedException, writtenBytes, costNanos, monitor, readTimeNs,
                    writeTimeNs, this.syncTimeNs, null);
            // A sync failure is raised only when no earlier failure was recorded and the writer
            // was not stopped, so a write error takes precedence.
            if (syncError != null && !this.paused && !this.canceled && this.failedException == null) {
                try {
                    DownloadUtils.rethrowAsBaseException(syncError, "loopAndWrite_finally");
                } catch (BaseException e) {
                    this.failedException = e;
                    throw e;
                }
            }
        }
    }

    /**
     * Example: with syncStrategy on and the app in the foreground at the default settings, a sync
     * runs only once more than 5000 ms have passed since the last one. With syncStrategy off, a
     * sync runs when forced, or when shouldSync accepts the bytes and time since the last sync.
     */
    private void checkSync(long uptimeMillis, boolean force) throws IOException {
        long elapsed = uptimeMillis - this.lastSyncTime;
        if (this.syncStrategy) {
            if (elapsed <= (this.appStatusManager.isForeground() ? this.syncIntervalFg : this.syncIntervalBg)) {
                return;
            }
        } else {
            long bytesSinceSync = this.downloadInfo.getCurBytes() - this.lastSyncBytes;
            if (!force && !shouldSync(bytesSinceSync, elapsed)) {
                return;
            }
        }
        doSync();
        // This is not reached if doSync throws, so the next check retries.
        this.lastSyncTime = uptimeMillis;
    }

    /**
     * The sync reads the saved segment map, or starts an empty one. Under the lock it flushes and
     * then syncs every queued task, merges their offsets into the map, and retires removed tasks.
     * It persists the map and DownloadInfo only if every task sync succeeded. A flush failure
     * propagates as an IOException before anything is saved, and removed tasks are left in place.
     */
    private void doSync() throws IOException {
        boolean synced = false;
        long syncTime;
        boolean monitor = this.monitorRw;
        long nanoTime = monitor ? System.nanoTime() : 0;
        Map<Long, Segment2> segments = this.downloadCache.getSegments(this.downloadInfo.getId());
        if (segments == null) {
            segments = new HashMap<>(4);
        }
        synchronized (this) {
            flushTasks(this.queuedTasks);
            try {
                syncTasks(this.queuedTasks);
                synced = true;
            } catch (Throwable th) {
                // A sync failure is only printed. It prevents persisting, but collecting and
                // retiring still run.
                th.printStackTrace();
            }
            // Offsets are merged even when the sync failed, but the map is saved only when synced
            // is true.
            collectSegments(this.queuedTasks, segments);
            if (this.removedTasks.size() > 0) {
                closeTasks(this.removedTasks);
                this.queuedTasks.removeAll(this.removedTasks);
                this.removedTasks.clear();
            }
        }
        if (synced) {
            this.downloadInfo.setProgressSynced(true);
            this.downloadCache.saveSegments(this.downloadInfo.getId(), segments);
            this.downloadCache.updateDownloadInfo(this.downloadInfo);
            this.lastSyncBytes = this.downloadInfo.getCurBytes();
        }
        if (monitor) {
            syncTime = this.syncTimeNs + (System.nanoTime() - nanoTime);
        } else {
            syncTime = this.syncTimeNs;
        }
        this.syncTimeNs = syncTime;
    }

    /**
     * Both limits are strict. For example, 70000 bytes after 600 ms returns true, while 70000
     * bytes after exactly 500 ms returns false.
     */
    private boolean shouldSync(long bytesSinceLastSync, long timeSinceLastSyncMs) {
        return bytesSinceLastSync > 65536 && timeSinceLastSyncMs > 500;
    }

    /**
     * Entries are keyed by start offset. A new range is stored as a copy made by the Segment2 copy
     * constructor, and an existing entry is updated in place with the task's current and end
     * offsets.
     */
    private void collectSegments(List<SegmentWriteTask> list, Map<Long, Segment2> segments) {
        for (SegmentWriteTask handler : list) {
            Segment2 segment = handler.getSegment();
            Segment2 saved = segments.get(Long.valueOf(segment.getStartOffset()));
            if (saved == null) {
                segments.put(Long.valueOf(segment.getStartOffset()), new Segment2(segment));
            } else {
                saved.setCurrentOffset(segment.getCurrentOffset());
                saved.setEndOffset(segment.getEndOffset());
            }
        }
    }

    private void closeTasks(List<SegmentWriteTask> list) {
        for (SegmentWriteTask handler : list) {
            handler.close();
        }
    }

    private void addRemovedTask(SegmentHandler segmentHandler) {
        synchronized (this) {
            // The handler of an end marker must be a SegmentWriteTask. Any other handler causes a
            // ClassCastException, which loopAndWrite's Throwable branch handles.
            this.removedTasks.add((SegmentWriteTask) segmentHandler);
        }
    }

    void addQueuedTask(SegmentWriteTask writeTask) {
        synchronized (this) {
            this.queuedTasks.add(writeTask);
        }
    }

    /**
     * The first IOException stops the loop, so the remaining tasks are not flushed.
     */
    private void flushTasks(List<SegmentWriteTask> list) throws IOException {
        for (SegmentWriteTask handler : list) {
            handler.flush();
        }
    }

    /**
     * As with flushTasks, the first failure leaves the later tasks unsynced.
     */
    private void syncTasks(List<SegmentWriteTask> list) throws IOException {
        for (SegmentWriteTask handler : list) {
            handler.sync();
        }
    }
}
