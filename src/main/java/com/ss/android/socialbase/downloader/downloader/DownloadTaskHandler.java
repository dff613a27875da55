/*
 * Drives one download task through its lifecycle: the engine calls the public callbacks, and each
 * updates the task's shared DownloadInfo, persists through DownloadDao and reports a status code.
 * Every status report goes through updateStatus, which re-reads the task's info and listener maps,
 * reports to TaskReporter and sub listeners, then posts to the callback Handler or tells the
 * engine service. Progress is throttled by pendingBytes and lastProgressTime, with thresholds set
 * only in onConnected, so onConnected has to run before onBytesRead for real limits to apply.
 * Completion checks the byte counts, saves the file, runs interceptors, then records success and
 * removes segments and chunks.
 */
package com.ss.android.socialbase.downloader.downloader;

import sdk.download.core.common.base.constants.AsyncHandleStatus;
import sdk.download.core.common.base.constants.ByteInvalidRetryStatus;
import sdk.download.core.common.base.constants.DelayRetryStatus;
import sdk.download.core.common.base.constants.ListenerType;
import sdk.download.core.common.base.constants.StatusUtils;
import downloader.aidl.depend.DownloadErrorListener;
import sdk.download.core.common.base.depend.DownloadInterceptor;
import downloader.aidl.depend.DownloadListener;
import sdk.download.core.common.base.depend.NetworkChecker;
import downloader.aidl.depend.RangeProvider;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.base.module.report.TaskReporter;
import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.ipc.DownloadUtils;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.ContentLengthException;
import com.ss.android.socialbase.downloader.exception.NetworkException;
import com.ss.android.socialbase.downloader.impls.AbsDownloadEngine;
import com.ss.android.socialbase.downloader.impls.DownloadRetryScheduler;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTaskHandler {
    private static final String TAG = "OooOOO0";
    /**
     * Shared data cache from DownloadComponentManager; every persistence step in the callbacks
     * goes through it.
     */
    private final DownloadDao downloadDao;
    /**
     * Refreshed by reloadTaskState on each status change; a non-empty main map, or a non-empty
     * notification map with notifications on, makes updateStatus post to callbackHandler.
     */
    private SparseArray<DownloadListener> mainHandlers;
    private final Handler callbackHandler;
    private NetworkChecker downloadConfig;
    private RangeProvider fileSaver;
    /**
     * Armed by onConnected so the first progress event after connecting writes status 4 straight
     * into the info before updateStatus reads the old status.
     */
    private boolean resumePending = false;
    /**
     * Read once from the task's settings and false when the task has no DownloadInfo; it picks the
     * order of steps in completeWithExistingFile and onCompleteForFileExist.
     */
    private final boolean fixFileExistUpdateError;
    private volatile long lastProgressTime = 0;
    /**
     * Bytes read since the last progress notification; cleared on notify, on chunk failure and in
     * onErrorWithRetry.
     */
    private final AtomicLong pendingBytes = new AtomicLong();
    /**
     * Zero until onConnected fills it, so before that every call passes the byte test in
     * shouldNotifyProgress.
     */
    private long minBytesForProgress;
    private int minIntervalMs;
    /**
     * Lets the first progress call notify whatever the thresholds are.
     */
    private boolean initialized = false;
    private DownloadInfo downloadInfo;
    private SparseArray<DownloadListener> subHandlers;
    private SparseArray<DownloadListener> notificationHandlers;
    private DownloadTask downloadTaskHolder;

    /**
     * reloadTaskState runs first so downloadInfo and the listener maps are set before any
     * callback; the settings flag is looked up by the task's id.
     */
    public DownloadTaskHandler(DownloadTask downloadTask, Handler handler) {
        this.downloadTaskHolder = downloadTask;
        reloadTaskState();
        this.callbackHandler = handler;
        this.downloadDao = DownloadComponentManager.getDownloadDataCache();
        DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
        if (downloadInfo != null) {
            this.fixFileExistUpdateError = DownloadSettings.getSettings(downloadInfo.getId())
                    .getBoolean("fix_start_with_file_exist_update_error");
        } else {
            this.fixFileExistUpdateError = false;
        }
    }

    /**
     * Most callbacks use this; handleProgress and onChunkFailed call updateStatus themselves.
     */
    private void notifyStatus(int newStatus, BaseException exception) {
        updateStatus(newStatus, exception, true);
    }

    /**
     * Skips a progress (4) update once the stored status is -3, re-reads task state, clears retry
     * flags for stop statuses other than 4, reports, then stores the status with 6 mapped to 2 and
     * -6 to -3. When the previous status was -3 or -1, delay, async and byte-invalid retry markers
     * in their downloading state move to downloaded. Sub listeners always receive the event; -4
     * stops there.
     */
    private void updateStatus(int newStatus, BaseException exception, boolean dispatch) {
        int oldStatus = downloadInfo.getStatus();
        // Without this return, a late progress update would overwrite -3 with 4 in the setStatus
        // below.
        if (oldStatus == -3 && newStatus == 4) {
            return;
        }
        // Task state is re-read on every change instead of using the maps captured at
        // construction.
        reloadTaskState();
        // 4 is excluded explicitly, so a progress update never clears needRetry or the retry
        // state.
        if (newStatus != 4 && StatusUtils.isStopStatus(newStatus)) {
            downloadInfo.setNeedRetry(false);
            if (StatusUtils.isRetryStatus(newStatus)) {
                downloadInfo.resetRetryState();
            }
        }
        TaskReporter.reportTask(downloadTaskHolder, exception, newStatus);
        // Status 6 is stored as 2 and -6 as -3
        if (newStatus == 6) {
            downloadInfo.setStatus(2);
        } else if (newStatus == -6) {
            downloadInfo.setStatus(-3);
        } else {
            downloadInfo.setStatus(newStatus);
        }
        if (oldStatus == -3 || oldStatus == -1) {
            if (downloadInfo.getDelayRetryStatus() == DelayRetryStatus.DELAY_RETRY_DOWNLOADING) {
                downloadInfo.setDelayRetryStatus(DelayRetryStatus.DELAY_RETRY_DOWNLOADED);
            }
            if (downloadInfo.getAsyncHandleStatus() == AsyncHandleStatus.ASYNC_HANDLE_DOWNLOADING) {
                downloadInfo.setAsyncHandleStatus(AsyncHandleStatus.ASYNC_HANDLE_DOWNLOADED);
            }
            if (downloadInfo.getByteInvalidRetryStatus() ==
                    ByteInvalidRetryStatus.BYTE_INVALID_RETRY_STATUS_DOWNLOADING) {
                downloadInfo.setByteInvalidRetryStatus(
                        ByteInvalidRetryStatus.BYTE_INVALID_RETRY_STATUS_DOWNLOADED);
            }
        }
        // Sub listeners get every status that passes the first guard, including -4 and updates
        // sent with dispatch off.
        downloader.ipc.DownloadTask.dispatchEvent(newStatus, subHandlers, true, downloadInfo, exception);
        if (newStatus == -4) {
            return;
        }
        // With dispatch on, posting a message replaces the engine call: main listeners always
        // trigger it, notification listeners only when notifications are enabled or needed.
        // Otherwise the engine service's onStatusChanged is called.
        if (dispatch && callbackHandler != null) {
            if (mainHandlers != null && mainHandlers.size() > 0) {
                callbackHandler.obtainMessage(newStatus, downloadInfo.getId(), 0, exception).sendToTarget();
                return;
            }
            if (notificationHandlers != null && notificationHandlers.size() > 0) {
                if (downloadInfo.isNotificationEnabled() || downloadInfo.isNeedNotify()) {
                    callbackHandler.obtainMessage(newStatus, downloadInfo.getId(), 0, exception).sendToTarget();
                    return;
                }
            }
        }
        AbsDownloadEngine service = DownloadComponentManager.getDownloadService();
        if (service != null) {
            service.onStatusChanged(downloadInfo.getId(), newStatus);
        }
    }

    /**
     * When current bytes equal the total, it marks the record completed in the DAO (logging any
     * failure) and returns false without reporting 4. Otherwise it reports 4 and returns notify.
     * Example: total 1000, cur 1000 gives setStatusCompleted and false; cur 600 with notify true
     * calls updateStatus(4, null, isNeedNotify()) and returns true.
     */
    private boolean handleProgress(long now, boolean notify) {
        long curBytes = downloadInfo.getCurBytes();
        long totalBytes = downloadInfo.getTotalBytes();
        if (curBytes == totalBytes) {
            try {
                downloadDao.setStatusCompleted(downloadInfo.getId(), downloadInfo.getCurBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        // Replaces the 3 reported by onConnected, so the old status seen by updateStatus is 4.
        if (resumePending) {
            resumePending = false;
            downloadInfo.setStatus(4);
        }
        updateStatus(4, null, downloadInfo.isNeedNotify() && notify);
        return notify;
    }

    /**
     * Persists the error through setStatusError unless the cause is SQLiteFullException. It then
     * wraps network errors, stores the result as the info's last exception, reports -2 for a
     * NetworkException and -1 otherwise, and may hand the info to the retry scheduler.
     */
    private void handleError(BaseException exception) {
        Log.d(TAG, "handleError::" + exception + " \r\n" + Log.getStackTraceString(new Throwable()));
        if (exception != null && exception.getCause() != null && exception.getCause() instanceof SQLiteFullException) {
            try {
                downloadDao.isInfoPresent(downloadInfo.getId());
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                downloadDao.setStatusError(downloadInfo.getId(), downloadInfo.getCurBytes());
            } catch (SQLiteException e) {
                try {
                    downloadDao.isInfoPresent(downloadInfo.getId());
                } catch (SQLiteException e2) {
                    e2.printStackTrace();
                }
            }
        }
        BaseException wrapped = wrapNetworkError(exception);
        downloadInfo.setLastException(wrapped);
        notifyStatus(wrapped instanceof NetworkException ? -2 : -1, wrapped);
        // retry_schedule defaults to 0, so retry scheduling stays off unless the task's setting is
        // positive.
        if (DownloadSettings.getSettings(downloadInfo.getId()).getInt("retry_schedule", 0) > 0) {
            DownloadRetryScheduler.getInstance().scheduleRetry(downloadInfo);
        }
    }

    /**
     * The record is finished before listeners hear 7 (forceRetry) or 5.
     */
    private void handleFileError(BaseException exception, boolean forceRetry) {
        downloadDao.setStatusFinished(downloadInfo.getId());
        notifyStatus(forceRetry ? 7 : 5, exception);
    }

    /**
     * download_failed_check_net defaults to 1, so the check is on by default. A network error on a
     * device with a Context and no connection becomes a new BaseException, 1013 for a wifi-only
     * task and 1049 otherwise. That plain BaseException is not a NetworkException, so handleError
     * then reports -1 for it. In every other case the original exception is returned.
     */
    private BaseException wrapNetworkError(BaseException exception) {
        if (DownloadSettings.getSettings(downloadInfo.getId()).getInt("download_failed_check_net", 1) == 1
                && DownloadUtils.isNetworkError(exception)) {
            Context context = DownloadComponentManager.getAppContext();
            if (context != null && !DownloadUtils.isNetworkConnected(context)) {
                return new BaseException(downloadInfo.isOnlyWifi() ? 1013 : 1049, exception.getErrorMessage());
            }
        }
        return exception;
    }

    // Throttles progress callbacks by accumulated bytes and elapsed time
    private boolean shouldNotifyProgress(long now) {
        if (!initialized) {
            // lastProgressTime stays 0 here, so the next interval is measured from uptime 0, not
            // from this call.
            initialized = true;
            return true;
        }
        long delta = now - lastProgressTime;
        // Example: thresholds of 65536 bytes and 500 ms with 10000 bytes pending. At 200 ms since
        // the last notify this returns false; at 510 ms it returns true and resets both counters.
        boolean shouldNotify = pendingBytes.get() >= minBytesForProgress || delta >= minIntervalMs;
        if (shouldNotify) {
            lastProgressTime = now;
            pendingBytes.set(0);
        }
        return shouldNotify;
    }

    private void reloadTaskState() {
        // With no task held, nothing changes and the previous values remain.
        if (downloadTaskHolder != null) {
            downloadInfo = downloadTaskHolder.getDownloadInfo();
            mainHandlers = downloadTaskHolder.getListenersFor(ListenerType.MAIN);
            notificationHandlers = downloadTaskHolder.getListenersFor(ListenerType.NOTIFICATION);
            subHandlers = downloadTaskHolder.getListenersFor(ListenerType.SUB);
            downloadConfig = downloadTaskHolder.getNetworkChecker();
            fileSaver = downloadTaskHolder.getRetryPolicy();
        }
    }

    /**
     * Runs after a successful file save. Interceptors go first, and a BaseException from them ends
     * in onError before any success status. Then it notifies -3 and persists success before
     * deleting segments and chunks, the order deleteSegments expects. Any other throwable becomes
     * error 1008 via onError.
     */
    private void onSaveFileSuccess() {
        try {
            DownloaderLogger.debug(TAG, "saveFileAsTargetName onSuccess");
            try {
                runDownloadInterceptors();
            } catch (BaseException e) {
                onError(e);
                return;
            }
            downloadInfo.setFileSaving(false);
            downloadInfo.setCompleted(false);
            notifyStatus(-3, null);
            downloadDao.setStatusSucceeded(downloadInfo.getId(), downloadInfo.getTotalBytes());
            downloadDao.deleteSegments(downloadInfo.getId());
            downloadDao.deleteChunks(downloadInfo.getId());
        } catch (Throwable e) {
            onError(new BaseException(1008,
                    DownloadUtils.buildErrorMessage(e, "onCompleted")));
        }
    }

    /**
     * With no CPU executor, nothing is persisted or notified, and only the in-memory status set by
     * start remains.
     */
    private void startAsync() {
        Executor cpuExecutor = DownloadComponentManager.getCpuExecutor();
        if (cpuExecutor != null) {
            cpuExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    downloadDao.setStatusPending(downloadInfo.getId());
                    notifyStatus(1, null);
                }
            });
        }
    }

    /**
     * With interceptors present, it notifies 11 and saves the info. Each interceptor that accepts
     * the info may change it, and the info is saved after each one. A BaseException is rethrown as
     * it is; any other throwable becomes 1071. Either one stops the remaining interceptors.
     */
    private void runDownloadInterceptors() throws BaseException {
        List<DownloadInterceptor> interceptors = downloadTaskHolder.getListeners();
        if (interceptors.isEmpty()) {
            return;
        }
        DownloadInfo copy = downloadInfo;
        notifyStatus(11, null);
        downloadDao.updateDownloadInfo(copy);
        for (DownloadInterceptor interceptor : interceptors) {
            try {
                if (interceptor.shouldIntercept(copy)) {
                    interceptor.intercept(copy);
                    downloadDao.updateDownloadInfo(copy);
                }
            } catch (BaseException e) {
                throw e;
            } catch (Throwable e) {
                throw new BaseException(1071, e);
            }
        }
    }

    /**
     * Stops the task, drops pending progress bytes and finishes the record, then reports 10 when
     * forceRetry and 9 otherwise, always with dispatch on.
     */
    public void onChunkFailed(DownloadChunk chunk, BaseException exception, boolean forceRetry) {
        downloadInfo.setRunning(false);
        pendingBytes.set(0);
        downloadDao.setStatusFinished(downloadInfo.getId());
        updateStatus(forceRetry ? 10 : 9, exception, true);
    }

    /**
     * A running task is ignored. Otherwise the status becomes 1 in memory at once and is persisted
     * and notified on the executor.
     */
    public void start() {
        if (downloadInfo.isRunning()) {
            return;
        }
        downloadInfo.setStatus(1);
        startAsync();
    }

    /**
     * Must precede progress, since it sets the throttle thresholds and arms resumePending. The
     * name is applied only when the info has none, but fileName goes to the DAO either way. A DAO
     * failure is logged and does not stop the 3 notification or resumeRetry.
     */
    public void onConnected(long totalBytes, String etag, String fileName) {
        downloadInfo.setTotalBytes(totalBytes);
        downloadInfo.setETag(etag);
        if (!TextUtils.isEmpty(fileName) && TextUtils.isEmpty(downloadInfo.getFileName())) {
            downloadInfo.setName(fileName);
        }
        try {
            downloadDao.updateTotalBytesAndEtag(downloadInfo.getId(), totalBytes, etag, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyStatus(3, null);
        minBytesForProgress = downloadInfo.getMinBytesForProgress(totalBytes);
        minIntervalMs = downloadInfo.getMinIntervalMs();
        resumePending = true;
        DownloadRetryScheduler.getInstance().resumeRetry();
    }

    public void onError(BaseException exception) {
        downloadInfo.setRunning(false);
        handleError(exception);
    }

    /**
     * The boolean picks status 7 over 5 in handleFileError.
     */
    public void onErrorWithRetry(BaseException exception, boolean field) {
        downloadInfo.setRunning(false);
        pendingBytes.set(0);
        handleFileError(exception, field);
    }

    /**
     * With fixFileExistUpdateError, the name is set, interceptors run, then completion is set and
     * notified, and the record is saved last. An interceptor failure therefore leaves completed
     * unset. Otherwise the record is saved first, before the name and completed flag change, and
     * interceptors run after completed is set.
     */
    public void completeWithExistingFile(String targetName) throws BaseException {
        DownloaderLogger.debug(TAG, "onCompleteForFileExist existTargetFileName is " + targetName + " but curName is "
                + downloadInfo.getFileName());
        if (fixFileExistUpdateError) {
            downloadInfo.setName(targetName);
            runDownloadInterceptors();
            downloadInfo.setCompleted(true);
            notifyStatus(-3, null);
            downloadDao.updateDownloadInfo(downloadInfo);
        } else {
            downloadDao.updateDownloadInfo(downloadInfo);
            downloadInfo.setName(targetName);
            downloadInfo.setCompleted(true);
            runDownloadInterceptors();
            notifyStatus(-3, null);
        }
    }

    /**
     * Counts bytes toward both the throttle and the info, then returns handleProgress's result:
     * false once cur equals total, else whether this call notified.
     */
    public boolean onBytesRead(long bytes) {
        pendingBytes.addAndGet(bytes);
        downloadInfo.addCurBytes(bytes);
        long now = SystemClock.uptimeMillis();
        return handleProgress(now, shouldNotifyProgress(now));
    }

    public void onPaused() {
        // While running, only the user-pause mark is set and nothing is reported.
        if (downloadInfo.isRunning()) {
            downloadInfo.markUserPaused();
            return;
        }
        downloadDao.findInfoById(downloadInfo.getId());
        // A first download reports 6, which updateStatus stores as 2, before the plain 2 report.
        if (downloadInfo.isFirstDownload()) {
            notifyStatus(6, null);
        }
        notifyStatus(2, null);
    }

    public void onCanceled() {
        // updateStatus returns right after the sub listener dispatch for -4, so neither the
        // callback Handler nor the engine service hears of it.
        notifyStatus(-4, null);
    }

    public void onCompleteForFileExist() throws BaseException {
        // The branches differ only in writing the record back after deleteSegments.
        if (fixFileExistUpdateError) {
            // An interceptor failure throws out before any status or DAO change.
            runDownloadInterceptors();
            DownloaderLogger.debug(TAG, "onCompleteForFileExist");
            downloadInfo.setCompleted(true);
            notifyStatus(-3, null);
            downloadDao.setStatusSucceeded(downloadInfo.getId(), downloadInfo.getTotalBytes());
            downloadDao.deleteSegments(downloadInfo.getId());
            downloadDao.updateDownloadInfo(downloadInfo);
            downloadDao.deleteChunks(downloadInfo.getId());
        } else {
            runDownloadInterceptors();
            DownloaderLogger.debug(TAG, "onCompleteForFileExist");
            downloadInfo.setCompleted(true);
            notifyStatus(-3, null);
            downloadDao.setStatusSucceeded(downloadInfo.getId(), downloadInfo.getTotalBytes());
            downloadDao.deleteSegments(downloadInfo.getId());
            downloadDao.deleteChunks(downloadInfo.getId());
        }
    }

    public void onFileError() {
        // A SQLiteException from the DAO is logged, and -2 is still notified.
        downloadInfo.setStatus(-2);
        try {
            downloadDao.setStatusStopped(downloadInfo.getId(), downloadInfo.getCurBytes());
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        notifyStatus(-2, null);
    }

    public void onTargetDeleted() {
        // The status is set in memory before persisting; a SQLiteException is logged, and -7 is
        // still notified.
        downloadInfo.setStatus(-7);
        try {
            downloadDao.setStatusRetryWait(downloadInfo.getId());
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        notifyStatus(-7, null);
    }

    /**
     * Checks counts before saving. With a known size, cur must equal total (1027); cur must be
     * positive (1026); with a known size, total must be positive (1044). Example: total 1000 and
     * cur 990 gives a 1027 error through onError. Otherwise the file is saved, by target name when
     * isFileSaveRequired, and both paths end in onSaveFileSuccess or onError.
     */
    public void onDownloadCompleted() {
        downloadInfo.setRunning(false);
        long curBytes = downloadInfo.getCurBytes();
        if (!downloadInfo.isSizeUnknown()) {
            if (curBytes != downloadInfo.getTotalBytes()) {
                DownloaderLogger.debug(TAG, downloadInfo.getLogInfo());
                onError(new ContentLengthException(1027,
                        "current bytes is not equals to total bytes, bytes changed with process : "
                                + downloadInfo.getByteInvalidRetryStatus()));
                return;
            }
        }
        if (curBytes <= 0) {
            DownloaderLogger.debug(TAG, downloadInfo.getLogInfo());
            onError(new ContentLengthException(1026,
                    "curBytes is 0, bytes changed with process : " + downloadInfo.getByteInvalidRetryStatus()));
            return;
        } else if (!downloadInfo.isSizeUnknown() && downloadInfo.getTotalBytes() <= 0) {
            DownloaderLogger.debug(TAG, downloadInfo.getLogInfo());
            onError(new ContentLengthException(1044,
                    "TotalBytes is 0, bytes changed with process : " + downloadInfo.getByteInvalidRetryStatus()));
            return;
        }
        DownloaderLogger.debug(TAG, downloadInfo.getFileName() + " onCompleted start save file as target name");
        RangeProvider rangeProvider = fileSaver;
        // When a task is held, its current retry policy is used instead of the cached fileSaver.
        if (downloadTaskHolder != null) {
            rangeProvider = downloadTaskHolder.getRetryPolicy();
        }
        if (downloadInfo.isFileSaveRequired()) {
            DownloadUtils.saveFileAsTargetName(downloadInfo, rangeProvider, new DownloadErrorListener() {
                @Override
                public void onError(BaseException exception) {
                    DownloaderLogger.debug(TAG, "saveFileAsTargetName onFailed : "
                            + (exception != null ? exception.getErrorMessage() : ""));
                    DownloadTaskHandler.this.onError(exception);
                }

                @Override
                public void onComplete() {
                    onSaveFileSuccess();
                }
            });
        } else {
            DownloadUtils.saveFile(downloadInfo, new DownloadErrorListener() {
                @Override
                public void onError(BaseException exception) {
                    DownloaderLogger.debug(TAG, "saveFileAsTargetName onFailed : "
                            + (exception != null ? exception.getErrorMessage() : ""));
                    DownloadTaskHandler.this.onError(exception);
                }

                @Override
                public void onComplete() {
                    onSaveFileSuccess();
                }
            });
        }
    }

    /**
     * Sets 8 and marks async waiting, then tells the engine service directly; no listener dispatch
     * and nothing persisted.
     */
    public void onWaiting() {
        downloadInfo.setStatus(8);
        downloadInfo.setAsyncHandleStatus(AsyncHandleStatus.ASYNC_HANDLE_WAITING);
        AbsDownloadEngine service = DownloadComponentManager.getDownloadService();
        if (service != null) {
            service.onStatusChanged(downloadInfo.getId(), 8);
        }
    }
}
