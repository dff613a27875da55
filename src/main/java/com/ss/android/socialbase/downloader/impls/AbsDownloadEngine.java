/*
 * Keeps an in-memory record of download tasks in per-state maps (running, paused, failed, retry,
 * retry-later, pending), all keyed by download id, and moves tasks between them as status codes
 * arrive. Start requests go through resumeTask. It either hands the task to enqueue, which keeps a
 * single waitingQueue, or calls tryDownload directly, which clears the task from the other maps
 * and passes it to the subclass's startDownloadInternal. Status messages reach onMessage on the
 * main looper, which first dispatches listener callbacks and then calls onStatusChanged to re-file
 * the task and start the next queued one. Cancel and clear paths post notification removal to the
 * main thread and delete files and stored data on the CPU executor, then report status -4 so the
 * task leaves the running map.
 */
package com.ss.android.socialbase.downloader.impls;

import sdk.download.core.common.base.setting.DownloadSettings;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.base.module.report.TaskReporter;
import sdk.download.core.common.base.constants.AsyncHandleStatus;
import sdk.download.core.common.base.constants.DelayRetryStatus;
import sdk.download.core.common.base.constants.EnqueueType;
import sdk.download.core.common.base.constants.ListenerType;
import sdk.download.core.common.base.constants.StatusUtils;
import sdk.download.core.common.base.listener.DownloadEventListener;
import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.Stream;
import downloader.watchdog.DownloadRunnable;
import downloader.watchdog.WeakMessageHandler;
import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;
import downloader.ipc.LruCache;
import downloader.core.base.engine.impl.depend.Notifier;

import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadTaskHandler;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/** AbsDownloadEngine：下载引擎基类 - 按状态维护多组任务集合，负责任务的启动、排队、暂停、取消、清理以及状态回调的分发。 */
public abstract class AbsDownloadEngine implements WeakMessageHandler.MessageCallback {
    /**运行中任务*/
    private final SparseArray<DownloadTask> runningTasks = new SparseArray<>();
    /**
     * Filled by onStatusChanged for status -3 and -6. tryDownload and both data-clearing paths
     * remove entries from it.
     */
    private final SparseArray<DownloadTask> pausedTasks = new SparseArray<>();
    /**失败的任务*/
    private final SparseArray<DownloadTask> failedTasks = new SparseArray<>();
    /**
     * Receives a running task when status 7 arrives. resumeFailedTask and tryRestartQueuedTask
     * read it back. tryDownload removes the entry when the task starts again.
     */
    private final SparseArray<DownloadTask> retryTasks = new SparseArray<>();
    /**
     * Status 8 adds the task here without removing it from runningTasks, so one id can sit in both
     * maps at once. findDownloadingModel checks runningTasks first, so in that case it returns the
     * running entry.
     */
    private final SparseArray<DownloadTask> retryLaterTasks = new SparseArray<>();
    /**只注册了监听器、尚未真正启动的任务*/
    private final LruCache<Integer, DownloadTask> pendingTasks = new LruCache<>();
    /**上一次启动时间*/
    private final SparseArray<Long> lastStartTimes = new SparseArray<>(); // key 是 downloadId，value 是上一次启动任务时的 uptimeMillis

    /**
     * Its head is the task that was started in queued mode. startNextWaiting polls the head only
     * when that id finishes, and then starts the new head without removing it. Every compound read
     * or write of it is done while holding its own monitor.
     */
    private final LinkedBlockingDeque<DownloadTask> waitingQueue = new LinkedBlockingDeque<>();

    /**
     * Bound to the main looper, with this engine as callback, so onMessage and every Runnable
     * posted here run on the main thread. DownloadTaskHandler instances are given this handler to
     * send their status messages.
     */
    protected final WeakMessageHandler mainHandler = new WeakMessageHandler(Looper.getMainLooper(), this);
    /**
     * Fetched once when the engine is built; every stored-info lookup below goes through this
     * single cache instance.
     */
    private final DownloadDao infoStore = DownloadComponentManager.getDownloadDataCache();

    protected AbsDownloadEngine() {}

    /** => 更新任务的总字节数 */
    public void setDownloadTotalBytes(int downloadId, long totalBytes) {
        // The stored info is updated only if the id is known, but updateProgress is called either
        // way, so subclasses see the new total even for an id with no stored record.
        DownloadInfo downloadInfo = infoStore.findInfoByIndex(downloadId);
        if (downloadInfo != null) {
            downloadInfo.setTotalBytes(totalBytes);
        }
        updateProgress(downloadId, totalBytes);
    }

    public abstract void updateProgress(int downloadId, long totalBytes);

    /**
     * => 将任务状态分发给 MAIN 和 NOTIFICATION 两类监听器
     * @param statusCode 状态码
     * @param baseException
     * @param task */
    private void notifyListeners(int statusCode, BaseException baseException, DownloadTask task) {
        // A null task is ignored. MAIN listeners are always dispatched with the enable flag set to
        // true. NOTIFICATION listeners get the flag only while the task is downloading or its info
        // asks for a notification.
        if (task == null) {
            return;
        }
        DownloadInfo downloadInfo = task.getDownloadInfo();
        SparseArray<DownloadListener> mainListeners = task.getListenersFor(ListenerType.MAIN);
        SparseArray<DownloadListener> notifyListeners = task.getListenersFor(ListenerType.NOTIFICATION);
        boolean isNotifyListener = task.isDownloading() || downloadInfo.needsNotification();

        downloader.ipc.DownloadTask.dispatchEvent(statusCode, mainListeners, true, downloadInfo, baseException);
        downloader.ipc.DownloadTask.dispatchEvent(statusCode, notifyListeners, isNotifyListener, downloadInfo, baseException);
    }

    /** => 解除延时重试状态 */
    private void cancelAlarm(DownloadInfo downloadInfo) {
        // Only acts when the status is 7 or a delay-retry state is set; both are reset to status 5
        // and DELAY_RETRY_NONE. Any throwable is printed and swallowed, so callers never see a
        // failure from here.
        try {
            if (downloadInfo == null) {
                return;
            } else if (downloadInfo.getStatus() == 7
                    || downloadInfo.getDelayRetryStatus() != DelayRetryStatus.DELAY_RETRY_NONE) {
                downloadInfo.setStatus(5);
                downloadInfo.setDelayRetryStatus(DelayRetryStatus.DELAY_RETRY_NONE);
                DownloaderLogger.info("AbsDownloadEngine","cancelAlarm");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The single entry point that actually starts a task. It validates the info and an optional
     * network check, strips the id from the other state maps, and deals with a task of the same id
     * that is already running. It then applies a 50 ms start throttle before putting the task in
     * runningTasks and calling startDownloadInternal. The retry flag only controls whether
     * cancelAlarm runs first.
     */
    private void tryDownload(final DownloadTask task, boolean retry) {
        if (task == null) {
            return;
        }
        DownloadInfo downloadInfo = task.getDownloadInfo();
        if (downloadInfo == null) {
            return;
        }
        // Info without its identity fields is reported as error 1003 and never reaches any state
        // map, so nothing is tracked for it.
        if (downloadInfo.isIdentityMissing()) {
            BaseException baseException = new BaseException(1003, "downloadInfo is Invalid, url is " + downloadInfo.getUrl() + " name is " + downloadInfo.getName() + " savePath is " + downloadInfo.getSavePath());
            TaskReporter.reportError(task.getRetryPolicy(), downloadInfo, baseException, downloadInfo.getStatus());
            return;
        }
        DownloadSettings downloadSettings = DownloadSettings.getSettings(downloadInfo.getId());
        // The check applies only when the per-task setting no_net_opt is 1, the device has no
        // network and the task is not forced. The failure then goes through a DownloadTaskHandler
        // as error 1049 instead of starting the download.
        if (downloadSettings.getInt("no_net_opt", 0) == 1
                && !DownloadUtils.isNetworkConnected(DownloadComponentManager.getAppContext())
                && !downloadInfo.isForce()
        ) { // 无网络且任务不允许忽略网络时，不启动下载，直接按错误处理
            DownloadTaskHandler taskMsgHandler = new DownloadTaskHandler(task, mainHandler);
            taskMsgHandler.onError(new BaseException(1049, "network_not_available"));
            return;
        }
        int downloadId = downloadInfo.getId();
        // Only retry starts clear a pending delay-retry or status-7 state; tryRestartQueuedTask
        // passes false so the retry state it relies on is kept.
        if (retry) {
            cancelAlarm(downloadInfo);
        }
        // 从其它状态集合中移除该任务
        synchronized (failedTasks) {
            // Each map is locked and cleared separately, so at any instant the task may still
            // appear in one map while another has already been cleared; once started it lives only
            // in runningTasks (plus retryLaterTasks, see above).
            if (failedTasks.get(downloadId) != null) {
                failedTasks.remove(downloadId);
            }
        }
        synchronized (pausedTasks) {
            if (pausedTasks.get(downloadId) != null) {
                pausedTasks.remove(downloadId);
            }
        }
        synchronized (retryTasks) {
            if (retryTasks.get(downloadId) != null) {
                retryTasks.remove(downloadId);
            }
        }
        synchronized (retryLaterTasks) {
            if (retryLaterTasks.get(downloadId) != null) {
                retryLaterTasks.remove(downloadId);
            }
        }
        // 处理“相同任务已在运行中”的情况
        if (isDownloading(downloadId) && !downloadInfo.isReadyToStart()) {
            // A task already downloading under this id, with isReadyToStart false, is not started
            // twice. The new task's listeners are attached to the running one only if
            // addListenerToSameTask is set. Error 1003 is reported in both cases.
            DownloaderLogger.info("AbsDownloadEngine", "another task with same id is downloading when tryDownload");
            if (downloadInfo.isAddListenerToSameTask()) {
                task.addListenerToRunningTask();
            }
            BaseException baseException = new BaseException(1003, "downloadInfo is isDownloading and addListenerToSameTask is false");
            TaskReporter.reportError(task.getRetryPolicy(), downloadInfo, baseException, downloadInfo.getStatus());
            return;
        }
        // A ready-to-start task is marked ASYNC_HANDLE_RESTART before it goes through the throttle
        // below.
        if (downloadInfo.isReadyToStart()) {
            downloadInfo.setAsyncHandleStatus(AsyncHandleStatus.ASYNC_HANDLE_RESTART);
        }
        // Under flag 32768, putListener may have parked listeners in a placeholder task in
        // pendingTasks. That placeholder is removed and merged into the task being started, so
        // those listeners are not lost.
        if (FlagUtils.hasFlag(32768)) {
            // 合并只注册了监听器的占位任务
            DownloadTask downloadTask;
            synchronized (pendingTasks) {
                downloadTask = pendingTasks.remove(downloadId);
            }
            if (downloadTask != null) {
                task.mergeFrom(downloadTask);
            }
        }
        // The whole throttle check and the put into runningTasks happen under the runningTasks
        // lock. This keeps two concurrent starts of one id from both passing the time check.
        synchronized (runningTasks) {
            Long lastStart = lastStartTimes.get(downloadId);
            // 防止同一 downloadId 在 50ms 内被重复启动
            long throttleMillis = lastStart != null ? lastStart : 0L;
            long currentMillis = SystemClock.uptimeMillis();
            // With no previous start the baseline is 0, so the difference is the current uptime.
            // Example: a previous start at 1000 and now 1030 gives 30 < 50, so the old task is
            // inspected; now 1060 gives 60, which skips to the plain start.
            if (currentMillis - throttleMillis < 50L) {
                int oldTaskStatus = 0;
                boolean canAddListener = false;
                DownloadTask oldTask = this.runningTasks.get(downloadId);
                if (oldTask != null) {
                    DownloadInfo oldTaskInfo = oldTask.getDownloadInfo();
                    if (oldTaskInfo != null) {
                        oldTaskStatus = oldTaskInfo.getStatus();
                        // Only an old task with status 0 or a running status counts as one that
                        // can take extra listeners; any other or missing old task falls through to
                        // a normal start.
                        if (oldTaskStatus == 0
                                || StatusUtils.isRunningStatus(oldTaskStatus)) {
                            canAddListener = true;
                        }
                    }
                }
                if (canAddListener) {
                    DownloaderLogger.info("AbsDownloadEngine", "can add listener, oldTaskStatus is :" + oldTaskStatus);
                    // Status 0 or 1 attaches the listeners without looking at
                    // addListenerToSameTask. Example: old status 1 means the new task's listeners
                    // join the running one and nothing new starts.
                    if (oldTaskStatus >= 0 && oldTaskStatus < 2) {
                        task.addListenerToRunningTask();
                    } else if (downloadInfo.isAddListenerToSameTask()) {
                        task.addListenerToRunningTask();
                    } else {
                        BaseException baseException = new BaseException(1003, "has another same task within 50 milliseconds and addListenerToSameTask is false");
                        TaskReporter.reportError(task.getRetryPolicy(), downloadInfo, baseException, downloadInfo.getStatus());

                        runningTasks.put(downloadId, task);
                        lastStartTimes.put(downloadId, currentMillis);
                        startDownloadInternal(downloadId, task);
                    }
                } else {
                    runningTasks.put(downloadId, task);
                    lastStartTimes.put(downloadId, currentMillis);
                    startDownloadInternal(downloadId, task);
                }
            } else {
                // This normal path records the start time, so a second call for the same id within
                // the next 50 ms goes through the throttle branch above.
                runningTasks.put(downloadId, task);
                lastStartTimes.put(downloadId, currentMillis);
                startDownloadInternal(downloadId, task);
            }
        }
    }

    /** => 按任务的入队方式加入等待队列并启动 */
    private void enqueue(DownloadTask task) {
        // Null task or info is ignored. The whole decision runs under the waitingQueue lock,
        // including the nested tryDownload call.
        if (task == null) {
            return;
        }
        DownloadInfo downloadInfo = task.getDownloadInfo();
        if (downloadInfo == null) {
            return;
        }
        try {
            synchronized (waitingQueue) {
                if (waitingQueue.isEmpty()) { // 没有其他排队任务，直接开始
                    // With an empty queue the task is started first and then added, so it becomes
                    // the head that startNextWaiting removes when the task finishes.
                    tryDownload(task, true);
                    waitingQueue.put(task);
                } else if (downloadInfo.getEnqueueType() == EnqueueType.ENQUEUE_TAIL) { // 排队到队尾
                    // Nothing happens when this id is already the head and is downloading.
                    // Otherwise the first queued entry with the same id is dropped before the task
                    // is appended, so an id appears in the queue at most once through this path.
                    if (waitingQueue.getFirst().getTaskId() != task.getTaskId() || !isDownloading(task.getTaskId())) {
                        Iterator<DownloadTask> iterator = waitingQueue.iterator();
                        while (iterator.hasNext()) { // 删除队列中相同ID的任务
                            DownloadTask queuedTask = iterator.next();
                            if (queuedTask != null && queuedTask.getTaskId() == task.getTaskId()) {
                                iterator.remove();
                                break;
                            }
                        }
                        waitingQueue.put(task);
                        // A tail entry is not started through tryDownload here; a
                        // DownloadTaskHandler is started instead, and the task stays in the queue
                        // behind the current head.
                        new DownloadTaskHandler(task, mainHandler).start();
                    }
                } else { // 插到队首：暂停当前队首任务后立即启动
                    // Head insertion pauses the current head and starts the new task at once.
                    // putFirst is skipped when both share an id, so the existing head entry stands
                    // for the restarted task.
                    DownloadTask firstTask = waitingQueue.getFirst();
                    if (firstTask.getTaskId() != task.getTaskId() || !isDownloading(task.getTaskId())) {
                        pauseTask(firstTask.getTaskId());
                        tryDownload(task, true);
                        if (firstTask.getTaskId() != task.getTaskId()) {
                            waitingQueue.putFirst(task);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /** 任务是否可重试：支持分段且文件存在 */
    private boolean canRetry(DownloadInfo downloadInfo) {
        // Null info returns false; otherwise both segment-concurrent download and an existing
        // target file are required.
        if (downloadInfo == null) return false;
        else return downloadInfo.isAllowSegmentConcurrent() && downloadInfo.isTargetFileExists();
    }

    /**在子线程中清除任务的文件及数据*/
    private synchronized void clearDownloadDataInSubThread(int downloadId, boolean needDeleteFile) {
        // Synchronized on the engine, the same monitor as onStatusChanged, so clearing and status
        // moves for this engine do not interleave. Any throwable is printed and swallowed.
        DownloaderLogger.info("AbsDownloadEngine", "clearDownloadDataInSubThread::id=" + downloadId + " deleteTargetFile=" + needDeleteFile);
        try {
            DownloadInfo downloadInfo = this.infoStore.findInfoByIndex(downloadId);
            if (downloadInfo != null) {
                if (needDeleteFile) {
                    DownloadUtils.deleteDownloadFiles(downloadInfo, true);
                } else {
                    DownloadUtils.deleteDownloadFiles(downloadInfo, false);
                }
                // Counters are reset on the in-memory info even though the stored record is
                // cleared next, so holders of this object also see zeroed progress.
                downloadInfo.resetCounters();
            }
            try {
                // A database error is printed and the rest of the cleanup still runs. The task
                // still leaves the maps and its settings are cleared.
                infoStore.clearDownloadData(downloadId);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            // Reporting -4 removes the id from runningTasks and lets startNextWaiting advance the
            // queue if this id was its head.
            onStatusChanged(downloadId, -4);
            if (failedTasks.get(downloadId) != null) {
                failedTasks.remove(downloadId);
            }
            if (pausedTasks.get(downloadId) != null) {
                pausedTasks.remove(downloadId);
            }
            synchronized (pendingTasks) {
                pendingTasks.remove(downloadId);
            }
            DownloadSettings.clearSettings(downloadId);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /** 删除任务文件，并重新写入数据库记录 */
    private void deleteDownloadData(int downloadId, boolean needDeleteFile) {
        // Unlike clearDownloadDataInSubThread, the stored record is kept and rewritten with reset
        // counters; only its segments are deleted. No status is reported, so the task stays in
        // runningTasks and the queue is not advanced.
        try {
            DownloadInfo downloadInfo = this.infoStore.findInfoByIndex(downloadId);
            if (downloadInfo != null) {
                DownloadUtils.deleteDownloadFiles(downloadInfo, needDeleteFile);
                downloadInfo.resetCounters();
            }
            try {
                this.infoStore.deleteSegments(downloadId);
                this.infoStore.updateDownloadInfo(downloadInfo);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (failedTasks.get(downloadId) != null) {
                failedTasks.remove(downloadId);
            }
            if (pausedTasks.get(downloadId) != null) {
                pausedTasks.remove(downloadId);
            }
            synchronized (pendingTasks) {
                pendingTasks.remove(downloadId);
            }
            DownloadSettings.clearSettings(downloadId);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /** 队首任务结束后出队，并启动下一个等待任务 */
    private void startNextWaiting(int downloadId) {
        // The unlocked isEmpty check is only a fast exit; the head is read again under the lock.
        // The head is polled only when it matches downloadId, so a non-head task finishing still
        // restarts the current head through tryDownload.
        if (waitingQueue.isEmpty()) {
            return;
        }
        synchronized (waitingQueue) {
            DownloadTask firstTask = waitingQueue.getFirst();
            if (firstTask != null && firstTask.getTaskId() == downloadId) {
                waitingQueue.poll();
            }
            if (waitingQueue.isEmpty()) {
                return;
            }
            // The next task is started but left at the head, so it is removed only when its own
            // terminal status comes through onStatusChanged.
            DownloadTask nextTask = waitingQueue.getFirst();
            if (nextTask != null) {
                tryDownload(nextTask, true);
            }
        }
    }

    /** 按 url 查找任务信息，数据库中没有时从运行中任务里查找 */
    public List<DownloadInfo> getDownloadInfoList(String url) {
        // An empty url gives null. Stored infos win when any exist. Otherwise the running tasks
        // are scanned, and the result is an empty list rather than null when nothing matches.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        List<DownloadInfo> infoList = infoStore.findInfosByUrl(url);
        if (infoList != null && !infoList.isEmpty()) {
            return infoList;
        }
        synchronized (runningTasks) {
            List<DownloadInfo> result = new ArrayList<>();
            int size = runningTasks.size();
            for (int i = 0; i < size; i++) {
                DownloadTask task = runningTasks.valueAt(i);
                if (task != null && task.getDownloadInfo() != null && url.equals(task.getDownloadInfo().getUrl())) {
                    result.add(task.getDownloadInfo());
                }
            }
            return result;
        }
    }

    /** 状态变更时在各任务集合之间移动任务 */
    public synchronized void onStatusChanged(int downloadId, int statusCode) {
        // Status -1 and -7 move the task to failedTasks. 7 moves it to retryTasks. 8 copies it to
        // retryLaterTasks. -3 and -6 move it to pausedTasks. -4 only removes it. Every case except
        // -6 then calls startNextWaiting. Other codes change nothing.
        switch (statusCode) {
            case -7:
            case -1:
                DownloadTask downloadTask = runningTasks.get(downloadId);
                if (downloadTask != null) {
                    // An existing failed entry for the id is kept rather than overwritten, but the
                    // running entry is still removed.
                    if (failedTasks.get(downloadId) == null) {
                        failedTasks.put(downloadId, downloadTask);
                    }
                    runningTasks.remove(downloadId);
                }
                startNextWaiting(downloadId);
                break;
            case 8:
                DownloadTask retryLaterTask = runningTasks.get(downloadId);
                if (retryLaterTask != null && retryLaterTasks.get(downloadId) == null) {
                    retryLaterTasks.put(downloadId, retryLaterTask);
                }
                startNextWaiting(downloadId);
                break;
            case -3:
                DownloadTask task = runningTasks.get(downloadId);
                // The running entry is moved even when it is null, so pausedTasks can end up
                // holding a null value for this id.
                pausedTasks.put(downloadId, task);
                runningTasks.remove(downloadId);
                startNextWaiting(downloadId);
                break;
            case 7:
                DownloadTask retryTask = runningTasks.get(downloadId);
                if (retryTask != null) {
                    if (retryTasks.get(downloadId) == null) {
                        retryTasks.put(downloadId, retryTask);
                    }
                    runningTasks.remove(downloadId);
                }
                startNextWaiting(downloadId);
                break;
            case -6:
                // This is the only handled status that does not advance the waiting queue; the
                // queue head stays until another status for it arrives.
                DownloadTask abortedTask = runningTasks.get(downloadId);
                pausedTasks.put(downloadId, abortedTask);
                runningTasks.remove(downloadId);
                break;
            case -4:
                runningTasks.remove(downloadId);
                startNextWaiting(downloadId);
                break;
        }
    }

    /** 移除监听器 */
    public synchronized void removeListener(int downloadId, int downloadType, DownloadListener downloadListener, ListenerType listenerType, boolean isOnDemandListener) {
        // Falls back to the pendingTasks placeholder, so listeners registered before the task
        // started can be removed too.
        DownloadTask task = findDownloadingModel(downloadId);
        if (task == null) {
            task = pendingTasks.get(downloadId);
        }
        if (task != null) {
            task.removeListener(downloadType, downloadListener, listenerType, isOnDemandListener);
        }
    }

    /** 添加监听器；任务已结束时按需立即回调完成或失败 */
    public synchronized void putListener(int downloadId, int downloadType, DownloadListener listener, ListenerType listenerType, boolean isOnDemandListener, boolean isPendingListener) {
        // A known task gets the listener directly. Otherwise, only under flag 32768, the listener
        // is parked in a placeholder task in pendingTasks, which tryDownload later merges.
        DownloadTask downloadTask = findDownloadingModel(downloadId);
        if (downloadTask != null) {
            downloadTask.putListener(downloadType, listener, listenerType, isOnDemandListener);
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            // The catch-up callback is posted only for pending registrations on a task not
            // currently downloading. It covers MAIN listeners and NOTIFICATION listeners, the
            // latter only when notifications are enabled.
            if (isPendingListener && downloadInfo != null && !isDownloading(downloadId) && (listenerType == ListenerType.MAIN || listenerType == ListenerType.NOTIFICATION) && (listenerType != ListenerType.NOTIFICATION || downloadInfo.isNotificationEnabled())) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        // Status is read when the Runnable runs, not when it is posted. -3 calls
                        // onSuccess and -1 calls onError with 1000; any other status gets no
                        // call.
                        if (downloadInfo.getStatus() == -3) {
                            listener.onSuccess(downloadInfo);
                        } else if (downloadInfo.getStatus() == -1) {
                            listener.onError(downloadInfo, new BaseException(1000, "try add listener for failed task"));
                        }
                    }
                });
            }
        } else if (FlagUtils.hasFlag(32768)) {
            // 任务尚未启动时，先用占位任务保存监听器
            DownloadInfo downloadInfo2 = this.infoStore.findInfoByIndex(downloadId);
            // No placeholder is created for an unknown id or for a stored status of -3, so
            // listeners added then are dropped.
            if (downloadInfo2 == null || downloadInfo2.getStatus() == -3) {
                return;
            }
            // The get happens outside the pendingTasks lock and only the put is locked; both run
            // inside this synchronized method.
            DownloadTask downloadTask2 = this.pendingTasks.get(downloadId);
            if (downloadTask2 == null) {
                downloadTask2 = new DownloadTask(downloadInfo2);
                synchronized (pendingTasks) {
                    this.pendingTasks.put(downloadId, downloadTask2);
                }
            }
            downloadTask2.putListener(downloadType, listener, listenerType, isOnDemandListener);
        }
    }

    /** 设置运行中任务的事件监听器 */
    public void setEventListener(int downloadId, DownloadEventListener eventListener) {
        // Only running tasks receive the listener; an id in any other state map is ignored.
        synchronized (runningTasks) {
            DownloadTask task = runningTasks.get(downloadId);
            if (task != null) {
                task.setEventListener(eventListener);
            }
        }
    }

    /** => 启动任务：需要排队的任务入队，否则直接尝试下载 */
    public void resumeTask(DownloadTask downloadTaskModel) {
        // Clears needRestore, then picks the route by enqueue type: ENQUEUE_NONE goes straight to
        // tryDownload, any other type goes through enqueue. Both routes pass retry as true.
        if (downloadTaskModel == null) {
            return;
        }
        DownloadInfo downloadInfo = downloadTaskModel.getDownloadInfo();
        if (downloadInfo == null) {
            return;
        }
        downloadInfo.setNeedRestore(false);
        if (downloadInfo.getEnqueueType() != EnqueueType.ENQUEUE_NONE) {
            enqueue(downloadTaskModel);
        } else {
            tryDownload(downloadTaskModel, true);
        }
    }

    /** 为符合条件的失败任务重新开始下载 */
    public synchronized void restartLastedTask(List<String> hosts) {
        // Restarts failed tasks whose host is in the given list. Wi-Fi-only tasks are skipped
        // unless Wi-Fi is allowed. Exceptions are printed and swallowed.
        try {
            // Flag 1048576 makes wifiAllowed depend on a live Wi-Fi check; without the flag it is
            // always true, so Wi-Fi-only tasks are restarted too.
            boolean wifiAllowed = FlagUtils.hasFlag(1048576)
                    ? DownloadUtils.isWifiConnected(DownloadComponentManager.getAppContext())
                    : true;

            // The loop runs over a copy because resumeTask reaches tryDownload, which removes
            // entries from failedTasks while the loop is still walking it.
            SparseArray<DownloadTask> failedSnapshot = failedTasks.clone();
            for (int j = 0; j < failedSnapshot.size(); j++) {
                int key = failedSnapshot.keyAt(j);
                DownloadTask task1 = failedSnapshot.get(key);
                if (task1 == null) continue;
                DownloadInfo info = task1.getDownloadInfo();
                if (info == null) continue;
                if (info.getHost() != null && hosts.contains(info.getHost())) {
                    if (!info.isOnlyWifi() || wifiAllowed) {
                        info.setResumeRequested(true);
                        info.setRestartPending(true);
                        resumeTask(task1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 按 host 查找所有任务信息 */
    public List<DownloadInfo> getDownloadInfoListByHost(String host) {
        // An empty host gives null. Otherwise every id from getAllTaskIds is looked up through
        // getDownloadInfo and its host compared, giving a possibly empty list.
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        Iterator<Integer> iterator = getAllTaskIds().iterator();
        List<DownloadInfo> result = new ArrayList<>();
        while (iterator.hasNext()) {
            DownloadInfo info = getDownloadInfo(iterator.next().intValue());
            if (info != null && host.equals(info.getHost())) {
                result.add(info);
            }
        }
        return result;
    }

    /** 取消任务：在主线程回调取消，并清除任务数据 */
    public boolean cancel(int downloadId, boolean deleteTargetFile) {
        // Normally only runningTasks is checked. Flag 65536 widens the lookup to every state map,
        // so cancel listeners also fire for paused, failed and retry tasks.
        DownloadTask task = runningTasks.get(downloadId);
        if (task == null && FlagUtils.hasFlag(65536)) {
            task = findDownloadingModel(downloadId);
        }
        if (task != null) {
            // The setting defaults to true, so by default the handler's onCanceled is skipped and
            // listeners hear of the cancel only through the Runnable below.
            if (!DownloadSettings.getSettings(downloadId).getBoolean("fix_on_cancel_call_twice", true)) {
                new DownloadTaskHandler(task, mainHandler).onCanceled();
            }
            final DownloadInfo downloadInfo = task.getDownloadInfo();
            final SparseArray<DownloadListener> mainListeners = task.getListenersFor(ListenerType.MAIN);
            final SparseArray<DownloadListener> notificationListeners = task.getListenersFor(ListenerType.NOTIFICATION);
            // The listener maps are captured now and walked on the main thread while holding each
            // map's lock. MAIN listeners always get onCancel; NOTIFICATION listeners get it only
            // when notifications are enabled.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainListeners != null) {
                        synchronized (mainListeners) {
                            for (int i = 0; i < mainListeners.size(); i++) {
                                int key = mainListeners.keyAt(i);
                                DownloadListener listener = mainListeners.get(key);
                                if (listener != null) {
                                    listener.onCancel(downloadInfo);
                                }
                            }
                        }
                    }
                    if (downloadInfo != null && downloadInfo.isNotificationEnabled()) {
                        if (notificationListeners != null) {
                            synchronized (notificationListeners) {
                                for (int i = 0; i < notificationListeners.size(); i++) {
                                    int key = notificationListeners.keyAt(i);
                                    DownloadListener listener = notificationListeners.get(key);
                                    if (listener != null) {
                                        listener.onCancel(downloadInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        // Under flag 65536 any stored info is set to -4. Without it, only infos in a running
        // status are changed, so a paused or failed record keeps its status.
        DownloadInfo storedInfo = infoStore.findInfoByIndex(downloadId);
        if (FlagUtils.hasFlag(65536)) {
            if (storedInfo != null) {
                storedInfo.setStatus(-4);
            }
        } else if (storedInfo != null && StatusUtils.isRunningStatus(storedInfo.getStatus())) {
            storedInfo.setStatus(-4);
        }
        // Data is cleared even when no task was found in memory, and the method returns true on
        // every path.
        clearTaskData(downloadId, deleteTargetFile);
        return true;
    }

    /** 暂停所有任务 */
    public void pauseAll() {
        // Each id from getAllTaskIds goes through pauseTask one by one, and the per-id results are
        // ignored.
        List<Integer> allIds = getAllTaskIds();
        if (allIds == null) {
            return;
        }
        for (Integer id : allIds) {
            pauseTask(id);
        }
    }

    /**
     * Forwards with isPendingListener set to true, so a listener added to an already finished task
     * still gets the catch-up callback.
     */
    public synchronized void addListener(int downloadId, int downloadType, DownloadListener listener, ListenerType listenerType, boolean isOnDemandListener) {
        putListener(downloadId, downloadType, listener, listenerType, isOnDemandListener, true);
    }

    /**暂停任务*/
    public boolean pauseTask(int downloadId) {
        // Returns true only when a pause was actually applied. Status 11 returns false before
        // stopTaskInternal is called, so such a task keeps running.
        DownloaderLogger.info("AbsDownloadEngine", "pause id=" + downloadId);
        boolean paused = false;
        DownloadInfo downloadInfo = infoStore.findInfoByIndex(downloadId);
        if (downloadInfo != null && downloadInfo.getStatus() == 11) {
            return false;
        }
        synchronized (runningTasks) {
            // stopTaskInternal is called under the runningTasks lock, the same lock tryDownload
            // holds while starting, so a stop and a start for one id do not overlap.
            stopTaskInternal(downloadId);
        }
        // With no stored info, the only action is sending onFileError through a
        // DownloadTaskHandler for a running task; the result tells whether one was found.
        if (downloadInfo == null) {
            synchronized (runningTasks) {
                DownloadTask downloadTask = runningTasks.get(downloadId);
                if (downloadTask != null) {
                    DownloadTaskHandler taskMsgHandler = new DownloadTaskHandler(downloadTask, mainHandler);
                    taskMsgHandler.onFileError();
                    paused = true;
                }
            }
            return paused;
        }
        cancelAlarm(downloadInfo);
        // Status 1 is handled like the missing-info case, with onFileError on the running task.
        // Other running statuses are just set to -2 on the info.
        if (downloadInfo.getStatus() == 1) {
            synchronized (runningTasks) {
                DownloadTask foregroundTask = runningTasks.get(downloadId);
                if (foregroundTask != null) {
                    DownloadTaskHandler downloadTaskHandler = new DownloadTaskHandler(foregroundTask, this.mainHandler);
                    downloadTaskHandler.onFileError();
                    paused = true;
                }
            }
        } else if (StatusUtils.isRunningStatus(downloadInfo.getStatus())) {
            downloadInfo.setStatus(-2);
            paused = true;
        }
        return paused;
    }

    /** 恢复任务：运行中的任务重新启动，否则尝试恢复失败任务*/
    public synchronized boolean resumeTask(int downloadId) {
        // A running task is restarted through resumeTask. Any other id is handed to
        // resumeFailedTask, whose result is ignored, so this method always returns true.
        DownloadTask downloadTask = runningTasks.get(downloadId);
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                downloadInfo.setNeedRestore(false);
            }
            resumeTask(downloadTask);
        } else {
            this.resumeFailedTask(downloadId);
        }
        return true;
    }

    /** 清除任务数据：取消通知，并在线程池中删除文件及数据 */
    public void clearTaskData(int downloadId, boolean needDeleteFile) {
        // Notification removal is posted to the main thread, while file and data removal run on
        // the CPU executor. That means the method returns before the data is gone.
        // getDownloadHandler is called first and its result is not used.
        DownloadInfo downloadInfo = infoStore.findInfoByIndex(downloadId);
        if (downloadInfo != null) {
            cancelAlarm(downloadInfo);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadNotificationManager.getInstance().cancel(downloadId);
            }
        });
        DownloadComponentManager.executeOnCpuExecutor(new Runnable() {
            @Override
            public void run() {
                getDownloadHandler(downloadId);
                clearDownloadDataInSubThread(downloadId, needDeleteFile);
            }
        }, true);
    }

    /** Wi-Fi 下重新开始符合条件、可重试的运行中任务 */
    public synchronized void restartRetryableTasksByUrl(List<String> hosts) {
        // Exits unless Wi-Fi is connected. Only running tasks with a listed host that pass
        // canRetry are restarted, and exceptions are printed and swallowed.
        try {
            if (!DownloadUtils.isWifiConnected(DownloadComponentManager.getAppContext())) {
                return;
            }
            for (int j = 0; j < runningTasks.size(); j++) {
                int indexAt = runningTasks.keyAt(j);
                DownloadTask downloadTask = runningTasks.get(indexAt);
                if (downloadTask == null) continue;
                DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
                if (downloadInfo == null) continue;
                if (downloadInfo.getHost() != null && hosts.contains(downloadInfo.getHost()) && canRetry(downloadInfo)) {
                    downloadInfo.setResumeRequested(true);
                    downloadInfo.setRestartPending(true);
                    resumeTask(downloadTask);
                    // resumeTask has just cleared needRestore, so it is set back to true
                    // afterwards. The info is then passed to the download service, if one is
                    // bound, with the arguments 5 and 2.
                    downloadInfo.setNeedRestore(true);
                    DownloadService downloadHandlerService = DownloadServiceHolder.getInstance(DownloadComponentManager.getAppContext()).getService();
                    if (downloadHandlerService != null) {
                        downloadHandlerService.enqueue(downloadInfo, 5, 2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 与 clearTaskData 相同，但删除文件后重新写入数据库记录 */
    public void clearTaskDataAsync(int downloadId, boolean deleteTargetFile) {
        // Same threading as clearTaskData, but ends in deleteDownloadData, which keeps the stored
        // record and does not report -4.
        DownloadInfo downloadInfo = infoStore.findInfoByIndex(downloadId);
        if (downloadInfo != null) {
            cancelAlarm(downloadInfo);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadNotificationManager.getInstance().cancel(downloadId);
            }
        });
        DownloadComponentManager.executeOnCpuExecutor(new Runnable() {
            @Override
            public void run() {
                getDownloadHandler(downloadId);
                deleteDownloadData(downloadId, deleteTargetFile);
            }
        }, true);
    }

    /**
     * Lookup order is running, failed, paused, retry, retry-later, and the first hit wins. Because
     * a retry-later task may also be running, the running entry is returned for it.
     */
    private DownloadTask findDownloadingModel(int downloadId) {
        DownloadTask downloadTaskModel = runningTasks.get(downloadId);
        if (downloadTaskModel == null) {
            downloadTaskModel = failedTasks.get(downloadId);
            if (downloadTaskModel == null) {
                downloadTaskModel = pausedTasks.get(downloadId);
                if (downloadTaskModel == null) {
                    downloadTaskModel = retryTasks.get(downloadId);
                    if (downloadTaskModel == null) {
                        downloadTaskModel = retryLaterTasks.get(downloadId);
                    }
                }
            }
        }
        return downloadTaskModel;
    }

    /**
     * The stored info wins; the running task's info is only a fallback when the store has none. A
     * paused or failed task with no stored record gives null.
     */
    public DownloadInfo getDownloadInfo(int downloadIndex) {
        DownloadInfo downloaderInfo = infoStore.findInfoByIndex(downloadIndex);
        if (downloaderInfo == null) {
            synchronized (runningTasks) {
                DownloadTask downloaderTask = runningTasks.get(downloadIndex);
                if (downloaderTask != null) {
                    downloaderInfo = downloaderTask.getDownloadInfo();
                }
            }
        }
        return downloaderInfo;
    }

    /** 任务是否在运行中或失败任务集合中 */
    public synchronized boolean isTaskActive(int downloadId) {
        // Id 0 is never active. Otherwise the id counts as active when it is in runningTasks or
        // failedTasks; paused and retry tasks do not count.
        return (downloadId == 0 || (runningTasks.get(downloadId) == null && failedTasks.get(downloadId) == null)) ? false : true;
    }

    /**重新启动失败或重试集合中的任务*/
    public synchronized boolean resumeFailedTask(int downloadId) {
        // Failed entries take priority over retry entries. needRestore is cleared before the
        // restart, and true means a task was found and sent to resumeTask.
        DownloadTask downloadTask = failedTasks.get(downloadId);
        if (downloadTask == null) {
            downloadTask = retryTasks.get(downloadId);
        }
        if (downloadTask != null) {
            DownloadInfo downloadInfo = downloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                downloadInfo.setNeedRestore(false);
            }
            resumeTask(downloadTask);
            return true;
        }
        return false;
    }

    /**
     * This getter and the two below it search running, paused, failed, retry, then retry-later.
     * That order differs from findDownloadingModel, which checks failed before paused.
     */
    public synchronized NotificationClickHandler getDownloadInfoChunkHandler(int downloadId) {
        DownloadTask task = runningTasks.get(downloadId);
        if (task != null) {
            return task.getExtraInfoProvider();
        }
        DownloadTask task2 = pausedTasks.get(downloadId);
        if (task2 != null) {
            return task2.getExtraInfoProvider();
        }
        DownloadTask task3 = failedTasks.get(downloadId);
        if (task3 != null) {
            return task3.getExtraInfoProvider();
        }
        DownloadTask task4 = retryTasks.get(downloadId);
        if (task4 != null) {
            return task4.getExtraInfoProvider();
        }
        DownloadTask task5 = retryLaterTasks.get(downloadId);
        if (task5 != null) {
            return task5.getExtraInfoProvider();
        }
        return null;
    }

    /**
     * Same search order as above, returning the task's event listener, or null when the id is in
     * no map.
     */
    public synchronized DownloadEventListener getDownloadListenerHandler(int downloadId) {
        DownloadTask task = runningTasks.get(downloadId);
        if (task != null) {
            return task.getEventListener();
        }
        DownloadTask task2 = pausedTasks.get(downloadId);
        if (task2 != null) {
            return task2.getEventListener();
        }
        DownloadTask task3 = failedTasks.get(downloadId);
        if (task3 != null) {
            return task3.getEventListener();
        }
        DownloadTask task4 = retryTasks.get(downloadId);
        if (task4 != null) {
            return task4.getEventListener();
        }
        DownloadTask task5 = retryLaterTasks.get(downloadId);
        if (task5 != null) {
            return task5.getEventListener();
        }
        return null;
    }

    /**
     * Returns true whenever the retry map holds the task with info, even if isPendingRetry is
     * false and nothing starts. A task rebuilt from the store is started with retry false but
     * still returns false.
     */
    public synchronized boolean tryRestartQueuedTask(int downloadId) {
        DownloadTask retryDownloadTask = retryTasks.get(downloadId);
        if (retryDownloadTask != null) {
            DownloadInfo downloadInfo = retryDownloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                if (downloadInfo.isPendingRetry()) {
                    tryDownload(retryDownloadTask, false);
                }
                return true;
            }
        }
        DownloadInfo downloaderInfo = infoStore.findInfoByIndex(downloadId);
        if (downloaderInfo != null && downloaderInfo.isPendingRetry()) {
            tryDownload(new DownloadTask(downloaderInfo), false);
        }
        return false;
    }

    /**
     * Same search order as the two getters above, returning the task's speed calculator, or null
     * when the id is in no map.
     */
    public synchronized Stream getDownloadThreadPool(int downloadId) {
        DownloadTask onlyByRunningTask = runningTasks.get(downloadId);
        if (onlyByRunningTask != null) {
            return onlyByRunningTask.getSpeedCalculator();
        }
        DownloadTask onlyByPausedTask = pausedTasks.get(downloadId);
        if (onlyByPausedTask != null) {
            return onlyByPausedTask.getSpeedCalculator();
        }
        DownloadTask onlyByFailedTask = failedTasks.get(downloadId);
        if (onlyByFailedTask != null) {
            return onlyByFailedTask.getSpeedCalculator();
        }
        DownloadTask onlyByRetryTask = retryTasks.get(downloadId);
        if (onlyByRetryTask != null) {
            return onlyByRetryTask.getSpeedCalculator();
        }
        DownloadTask retryLaterTask = retryLaterTasks.get(downloadId);
        if (retryLaterTask != null) {
            return retryLaterTask.getSpeedCalculator();
        }
        return null;
    }

    /**需要重启时重新启动 retryLaterTasks 中的任务 */
    public synchronized boolean resumeCompletedTask(int downloadId) {
        // Returns true when the task and its info are found, even if isReadyToStart is false and
        // nothing is restarted.
        DownloadTask delayDownloadTask = retryLaterTasks.get(downloadId);
        if (delayDownloadTask != null) {
            DownloadInfo downloadInfo = delayDownloadTask.getDownloadInfo();
            if (downloadInfo != null) {
                if (downloadInfo.isReadyToStart()) {
                    resumeTask(delayDownloadTask);
                }
                return true;
            }
        }
        return false;
    }

    /** 标记运行中任务并重新启动 */
    public synchronized void markTaskReplaced(int downloadId) {
        // Only running tasks with info are marked retry-on-resume and sent back through
        // resumeTask; other ids are ignored.
        DownloadTask task = runningTasks.get(downloadId);
        if (task != null) {
            DownloadInfo info = task.getDownloadInfo();
            if (info != null) {
                info.setRetryOnResume(true);
                resumeTask(task);
            }
        }
    }

    /**主线程消息：分发状态回调并更新任务集合 */
    @Override
    public void onMessage(Message msg) {
        // arg1 carries the download id and what carries the status code; an Exception payload is
        // taken as the error to pass to listeners.
        int downloadId = msg.arg1;
        BaseException e = null;
        if (msg.obj instanceof Exception) {
            e = (BaseException) msg.obj;
        }
        // Messages for ids not in runningTasks are dropped. Listeners are notified before
        // onStatusChanged moves the task, because notifyListeners reads the task found in
        // runningTasks.
        synchronized (AbsDownloadEngine.class) {
            DownloadTask downloadTask = runningTasks.get(downloadId);
            if (downloadTask == null) {
                return;
            }
            notifyListeners(msg.what, e, downloadTask);
            onStatusChanged(downloadId, msg.what);
        }
    }

    /**
     * Kept apart from the task maps under its own lock; none of the cancel, clear or status paths
     * remove entries from it.
     */
    private final SparseArray<Notifier> taskStates = new SparseArray<>();

    public void saveTaskState(int downloadId, Notifier state) {
        synchronized (taskStates) {
            taskStates.put(downloadId, state);
        }
    }

    public Notifier getTaskState(int downloadId) {
        synchronized (taskStates) {
            return taskStates.get(downloadId);
        }
    }

    /**
     * True when the id is in any of the five state maps; pendingTasks placeholders do not count.
     */
    public synchronized boolean containsTask(int downloadId) {
        return findDownloadingModel(downloadId) != null;
    }

    /**
     * Completion is judged by status -3 on the stored info, or on the running task's info when
     * nothing is stored.
     */
    public boolean isCompleted(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        return info != null && info.getStatus() == -3;
    }

    /**
     * Ignored when neither the store nor runningTasks has info for the id.
     */
    public void setTaskEnabled(int downloadId, boolean enabled) {
        DownloadInfo info = getDownloadInfo(downloadId);
        if (info != null) {
            info.setResumeSupported(enabled);
        }
    }

    /**
     * Ignored when neither the store nor runningTasks has info for the id.
     */
    public void setTaskNotifyEnabled(int downloadId, boolean enabled) {
        DownloadInfo info = getDownloadInfo(downloadId);
        if (info != null) {
            info.setNotificationEnabled(enabled);
        }
    }

    /**
     * true goes to pauseTask and false to resumeTask(int); both return values are dropped.
     */
    public void setPaused(int downloadId, boolean paused) {
        if (paused) {
            pauseTask(downloadId);
        } else {
            resumeTask(downloadId);
        }
    }

    /** Ids of the engine's tasks whose task key is in the list. */
    private List<Integer> findTaskIdsByKeys(List<String> keys) {
        // Matches each task's extra tag against the list. A null list matches nothing and gives an
        // empty list, and ids with no info are skipped.
        List<Integer> ids = new ArrayList<>();
        for (Integer id : getAllTaskIds()) {
            DownloadInfo info = getDownloadInfo(id);
            if (keys != null && info != null && keys.contains(info.getExtraTag())) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Each matching task is paused through pauseTask; none are cancelled or cleared here.
     */
    public void deleteByNames(List<String> keys) {
        for (Integer id : findTaskIdsByKeys(keys)) {
            pauseTask(id);
        }
    }

    /**
     * Each matching task is cancelled with its target file deleted, which also clears its stored
     * data asynchronously.
     */
    public void removeByNames(List<String> keys) {
        for (Integer id : findTaskIdsByKeys(keys)) {
            cancel(id, true);
        }
    }

    /**
     * Cancels every id from getAllTaskIds with file deletion, one cancel call per id.
     */
    public void clearAll() {
        for (Integer id : getAllTaskIds()) {
            cancel(id, true);
        }
    }

    /**
     * Called by tryDownload while holding the runningTasks lock, after the task has been put in
     * runningTasks and its start time recorded.
     */
    protected abstract void startDownloadInternal(int downloadId, DownloadTask downloadTask);

    /**
     * Drives pauseAll, clearAll, the host lookup and the key lookup. pauseAll also checks for
     * null.
     */
    protected abstract List<Integer> getAllTaskIds();

    public abstract boolean isDownloading(int downloadId);

    public abstract void setDownloadHandler(DownloadRunnable downloadHandler);

    /**
     * pauseTask calls this while holding the runningTasks lock, before it sends any pause status.
     */
    protected abstract void stopTaskInternal(int downloadId);

    /**
     * clearTaskData and clearTaskDataAsync call this on the executor thread before clearing, and
     * ignore its result.
     */
    protected abstract DownloadRunnable getDownloadHandler(int downloadId);
}
