/*
 * Keeps download tasks, their chunks and their segments in an in-memory cache, and mirrors writes
 * to a persistent store. That store is either the SQL cache in dbCache or, when a remote store is
 * in use, the dispatcher from DownloadStoreFactory, with the SQL cache used whenever that
 * dispatcher is null. Construction picks the SQL backend, then starts a restore that fills the
 * memory maps from the database. The restore's completion callback sets syncSuccess, wakes threads
 * blocked in isEmpty and posts a delayed message on the main looper. That message runs
 * resumeUncompleteTasks on the CPU executor, and most reads are answered from memory alone.
 */
package com.ss.android.socialbase.downloader.impls;

import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.downloader.IDownloadStore;
import com.ss.android.socialbase.downloader.downloader.ISparseCacheStore;
import com.ss.android.socialbase.downloader.downloader.NotificationManager2;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.segment.Segment2;
import sdk.download.lib.base.core.constants.SyncStatus;
import app.download.sqlite.CompletionCallback;
import app.download.sqlite.SqlDownloadCache;
import app.download.sqlite.SqlDownloadCacheAidlWrapper;
import downloader.watchdog.WeakMessageHandler;
import app.downloader.log.DownloaderLogger;
import lib.download.sdk.core.base.monitor.DownloadMonitor;
import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.ipc.DownloadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultDownloadCache implements DownloadDao {
    /**
     * Only message 1, which scheduleResume posts, is handled; the resume work is moved off the
     * main looper onto the CPU executor, and any exception it throws is printed and swallowed.
     */
    private WeakMessageHandler.MessageCallback messageCallback  = new WeakMessageHandler.MessageCallback() {
        @Override
        public void onMessage(Message message) {
            if (message.what == 1) {
                // 在子线程恢复未完成的任务
                DownloadComponentManager.getCpuExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            resumeUncompleteTasks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
    /**
     * Assigned in the constructor before startSync, because the restore callback calls
     * scheduleResume, which posts to this handler.
     */
    private WeakMessageHandler handler            = null;
    /**
     * Persistent backend; the rebind-error listener can replace it after construction, so later
     * calls may reach a different instance than earlier ones.
     */
    private       ISparseCacheStore dbCache; // 任务对象缓存
    /**
     * Set the first time resumeUncompleteTasks gets past the sync check, even when the caller is
     * outside the download process, so later calls return early.
     */
    private volatile boolean                resumed; // 恢复任务标志
    private final MemoryDownloadCache memoryCache = new MemoryDownloadCache(); // 内存缓存
    /**
     * Written only by markSyncDone under the object lock; volatile so isEmpty, hasAnyInfo and
     * resumeUncompleteTasks can read it without locking.
     */
    private volatile       boolean          syncSuccess; // 同步成功标志
    public DefaultDownloadCache() {
        // The AIDL wrapper is used only when this setting is on and the code is not running in the
        // download process; otherwise the SQL cache is opened directly here.
        if (DownloadSettings.obtainGlobal().getBoolean("fix_sigbus_downloader_db") && !DownloadUtils.isDownloadProcess()) {
            SqlDownloadCacheAidlWrapper sqlDownloadCacheAidlWrapper = new SqlDownloadCacheAidlWrapper();
            sqlDownloadCacheAidlWrapper.setConnectionListener(new SqlDownloadCacheAidlWrapper.ConnectionListener() {
                @Override
                public void onRebindError() {
                    // On a rebind failure the field switches to a direct SQL cache, which every
                    // later store call then uses.
                    dbCache = new SqlDownloadCache();
                    Log.e("DefaultDownloadCache", "rebind error,use backup sqlDownloadCache");
                }
            });
            dbCache = sqlDownloadCacheAidlWrapper;
        } else {
            dbCache = new SqlDownloadCache();
        }
        syncSuccess = false;
        handler = new WeakMessageHandler(Looper.getMainLooper(), messageCallback);
        startSync();
    }

    /**
     * With a remote store, l decides whether anything is written: false does nothing, and true
     * writes to the dispatcher or, if there is none, to the SQL cache. Without a remote store the
     * SQL cache is written whatever l is. A null info is ignored.
     */
    private void saveInfo(DownloadInfo downloadInfo, boolean l) {
        if (downloadInfo == null) {
            return;
        }
        if (DownloadUtils.useRemoteStore()) {
            if (l) {
                IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
                if (downloadProcessDispatcher != null) {
                    downloadProcessDispatcher.updateInfo(downloadInfo);
                } else {
                    dbCache.updateDownloadInfo(downloadInfo);
                }
            }
        } else {
            dbCache.updateDownloadInfo(downloadInfo);
        }
    }

    private void saveInfoAlways(DownloadInfo downloadInfo) {
        saveInfo(downloadInfo, true);
    }

    /**
     * Holds the monitor because notifyAll requires it, and wakes every thread waiting in isEmpty.
     */
    private void markSyncDone() {
        synchronized (DefaultDownloadCache.this) { // 标记同步成功
            syncSuccess = true;
            notifyAll();
        }
    }

    /**
     * Leaves memory untouched and writes only to the dispatcher when present, otherwise to the SQL
     * cache.
     */
    @Override
    public void updateChunkIndex(int i, int i2, int i3, int i4) {
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.updateChunkIndex(i, i2, i3, i4);
            return;
        }
        IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
        if (downloadProcessDispatcher != null) {
            downloadProcessDispatcher.updateChunkProgress(i, i2, i3, i4);
        } else {
            dbCache.updateChunkIndex(i, i2, i3, i4);
        }
    }

    @Override
    public void saveDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        memoryCache.updateDownloadInfo(downloadInfo);
    }

    @Override
    public DownloadInfo findInfoById(int i) {
        DownloadInfo downloadInfo = memoryCache.findInfoById(i);
        saveInfoAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo setStatusFinished(int i) {
        DownloadInfo downloadInfo = memoryCache.setStatusFinished(i);
        saveInfoAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo setStatusPending(int i) {
        DownloadInfo downloadInfo = memoryCache.setStatusPending(i);
        saveInfoAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public List<DownloadInfo> findInfosByName(String str) {
        return memoryCache.findInfosByName(str);
    }

    @Override
    public void saveChunks(int i, List<DownloadChunk> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        memoryCache.saveChunks(i, list);
        if (DownloadUtils.needSaveChunksToDb()) {
            dbCache.updateChunks(i, list);
        }
    }

    @Override
    public void updateChunkOffset(int i, int i2, long j) {
        memoryCache.updateChunkOffset(i, i2, j);
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.updateChunkOffset(i, i2, j);
            return;
        }
        IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
        if (downloadProcessDispatcher != null) {
            downloadProcessDispatcher.updateChunkOffset(i, i2, j);
        } else {
            dbCache.updateChunkOffset(i, i2, j);
        }
    }

    @Override
    public void updateChunkOffsetByHost(int i, int i2, int i3, long j) {
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.updateChunkOffsetByHost(i, i2, i3, j);
            return;
        }
        IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
        if (downloadProcessDispatcher != null) {
            downloadProcessDispatcher.updateChunkRange(i, i2, i3, j);
        } else {
            dbCache.updateChunkOffsetByHost(i, i2, i3, j);
        }
    }

    @Override
    public DownloadInfo setStatusRetryWait(int i) {
        DownloadInfo downloadInfo = memoryCache.setStatusRetryWait(i);
        saveInfoAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public void updateChunks(int i, List<DownloadChunk> list) {
        try {
            updateDownloadInfo(memoryCache.findInfoByIndex(i));
            if (list == null) {
                list = memoryCache.getChunks(i);
            }
            if (!DownloadUtils.useRemoteStore()) {
                dbCache.updateChunks(i, list);
                return;
            }
            IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
            if (downloadProcessDispatcher != null) {
                downloadProcessDispatcher.replaceChunks(i, list);
            } else {
                dbCache.updateChunks(i, list);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public boolean hasChunkRecords(int i) {
        try {
            if (!DownloadUtils.useRemoteStore()) {
                dbCache.hasChunkRecords(i);
            } else {
                IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
                if (downloadProcessDispatcher != null) {
                    downloadProcessDispatcher.isPending(i);
                } else {
                    dbCache.hasChunkRecords(i);
                }
            }
        } catch (SQLiteException e2) {
            e2.printStackTrace();
        }
        return memoryCache.hasChunkRecords(i);
    }

    @Override
    public void saveChunk(DownloadChunk downloadChunk) {
        memoryCache.saveChunk(downloadChunk);
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.saveChunk(downloadChunk);
            return;
        }
        IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
        if (downloadProcessDispatcher != null) {
            downloadProcessDispatcher.insertChunk(downloadChunk);
        } else {
            dbCache.saveChunk(downloadChunk);
        }
    }

    @Override
    public Map<Long, Segment2> getSegments(int i) {
        Map<Long, Segment2> segments = memoryCache.getSegments(i);
        if (segments == null || segments.isEmpty()) {
            segments = dbCache.getSegments(i);
            // 内存缓存为空时从db缓存读取,并写入内存缓存
            memoryCache.saveSegments(i, segments);
        }
        return segments;
    }

    public MemoryDownloadCache getMemoryCache() {
        return memoryCache;
    }

    @Override
    public void deleteChunks(int i) {
        memoryCache.deleteChunks(i);
        dbCache.deleteChunks(i);
    }

    @Override
    public List<Segment2> getSegmentList(int i) {
        final List<Segment2> segments = memoryCache.getSegmentList(i);
        if (segments == null || segments.size() == 0) {
            return dbCache.getSegmentList(i);
        }
        return segments;
    }

    /**
     * Announces SYNC_START, then hands the memory maps to the store to be filled. In the callback,
     * the flag is set and waiters are released before the resume is scheduled, because
     * resumeUncompleteTasks returns early while syncSuccess is false.
     */
    public void startSync() {
        DownloadComponentManager.notifySyncStatus(SyncStatus.SYNC_START);
        dbCache.notifyRestore(memoryCache.getDownloadInfoMap(), memoryCache.getChunkListMap(), new CompletionCallback() {
            @Override
            public void onComplete() {
                markSyncDone();
                scheduleResume();
                DownloadComponentManager.notifySyncStatus(SyncStatus.SYNC_SUCCESS);
            }
        });
    }

    @Override
    public DownloadInfo setStatusSucceeded(int id, long offset) {
        DownloadInfo downloadInfo = memoryCache.setStatusSucceeded(id, offset);
        updateChunks(id, null);
        return downloadInfo;
    }

    public ISparseCacheStore getDbCache() {
        return dbCache;
    }

    @Override
    public DownloadInfo setStatusStopped(int id, long total) {
        DownloadInfo downloadInfo = memoryCache.setStatusStopped(id, total);
        updateChunks(id, null);
        return downloadInfo;
    }

    /**
     * The delay is 4000 ms when task_resume_delay is set; otherwise it is 1000 ms on API 23 and
     * above and 5000 ms below. For example, on API 21 without the setting, the resume runs 5 s
     * after the sync completes.
     */
    public void scheduleResume() {
        long resumeDelay;
        // 根据settings选择延时恢复大小
        if (DownloadSettings.obtainGlobal().getBoolean("task_resume_delay")) {
            resumeDelay = 4000;
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                resumeDelay = 1000;
            } else {
                resumeDelay = 5000;
            }
        }
        Message obtainMessage = handler.obtainMessage(1);
        handler.sendMessageDelayed(obtainMessage, resumeDelay);
    }

    /**
     * Does nothing until the sync has finished, and the resumed flag is set before the process
     * check. It walks the memory map and reports each task whose status is 1 to 11 to the monitor
     * with code -5. It collects the tasks whose extra tag is among the notification manager's
     * unfinished keys.
     */
    public void resumeUncompleteTasks() {
        if (!syncSuccess) {
            return;
        }
        if (resumed) {
            DownloaderLogger.warn("DefaultDownloadCache", "resumeUnCompleteTask: has resumed, return!!!");
            return;
        }
        resumed = true;
        if (!DownloadUtils.isDownloadProcess()) {
            return;
        }
        // 收集内存中需要通过通知栏恢复的任务
        List<DownloadInfo> downloadInfoList = null;
        List<String> uncompleteTaskIdList = null;
        // With no notification manager or no unfinished keys, downloadInfoList stays null, so the
        // loop only reports to the monitor and nothing is resumed.
        NotificationManager2 notificationManager = DownloadComponentManager.getDownloadSettings();
        if (notificationManager != null) {
            uncompleteTaskIdList = notificationManager.getUnfinishedTaskKeys();
            if (uncompleteTaskIdList != null && !uncompleteTaskIdList.isEmpty()) {
                downloadInfoList = new ArrayList<>();
            }
        }
        final SparseArray<DownloadInfo> downloadInfoSparseArray = memoryCache.getDownloadInfoMap();
        if (downloadInfoSparseArray == null) {
            return;
        }
        // Iterates by index while holding the map's own monitor; entries with key 0 are skipped.
        synchronized (downloadInfoSparseArray) {
            for (int index = 0; index < downloadInfoSparseArray.size(); index++) {
                int id = downloadInfoSparseArray.keyAt(index);
                if (id != 0) {
                    DownloadInfo downloadInfo = downloadInfoSparseArray.get(id);
                    if (downloadInfo != null) {
                        int lastCode = downloadInfo.getStatusCode();
                        int status = downloadInfo.getStatus();
                        if (status >= 1 && status <= 11) {
                            // 统一监控
                            DownloadMonitor.monitorStatus(DownloadComponentManager.getAppContext(), downloadInfo, null, -5);
                        }
                        if (uncompleteTaskIdList == null || downloadInfoList == null || downloadInfo.getExtraTag() == null || !uncompleteTaskIdList.contains(downloadInfo.getExtraTag())) {
                            continue;
                        }
                        int enableNotificationUI = DownloadSettings.obtain(downloadInfo.getId()).getInt("enable_notification_ui");
                        // A matched task is passed on when enable_notification_ui is 2 or more,
                        // when its code was not -2, or when its notification is enabled. For
                        // example, a task with code -2, a setting of 0 and notifications off is
                        // skipped. Each task passed on has auto-resume turned off.
                        if (enableNotificationUI >= 2 || lastCode != -2 || downloadInfo.isNotificationEnabled()) {
                            downloadInfo.setAutoResume(false);
                            downloadInfoList.add(downloadInfo);
                        }
                    }
                }
            }
        }
        // Nothing is resumed unless at least one task was collected.
        if (notificationManager == null || downloadInfoList == null || downloadInfoList.isEmpty()) {
            return;
        }
        notificationManager.resumeTasks(downloadInfoList, 1);
    }

    @Override
    public DownloadInfo updateTotalBytesAndEtag(int i, long j, String str, String str2) {
        DownloadInfo downloadInfo = memoryCache.updateTotalBytesAndEtag(i, j, str, str2);
        saveInfoAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo setStatusError(int i, long j) {
        DownloadInfo downloadInfo = memoryCache.setStatusError(i, j);
        updateChunks(i, null);
        return downloadInfo;
    }

    @Override
    public void addChunk(DownloadChunk downloadChunk) {
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.saveChunk(downloadChunk);
            return;
        }
        IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
        if (downloadProcessDispatcher != null) {
            downloadProcessDispatcher.insertChunk(downloadChunk);
        } else {
            dbCache.saveChunk(downloadChunk);
        }
    }

    @Override
    public boolean saveSegments(int i, Map<Long, Segment2> map) {
        memoryCache.saveSegments(i, map);
        dbCache.saveSegments(i, map);
        return false;
    }

    @Override
    public List<DownloadInfo> findInfosByUrl(String str) {
        return memoryCache.findInfosByUrl(str);
    }

    @Override
    public DownloadInfo updateChunkCount(int i, int i2) {
        DownloadInfo downloadInfo = memoryCache.updateChunkCount(i, i2);
        saveInfoAlways(downloadInfo);
        return downloadInfo;
    }

    @Override
    public DownloadInfo setStatusCompleted(int groupId, long bytes) {
        DownloadInfo downloadInfo = memoryCache.setStatusCompleted(groupId, bytes);
        saveInfo(downloadInfo, false);
        return downloadInfo;
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return false;
        }
        boolean updated = memoryCache.updateDownloadInfo(downloadInfo);
        saveInfoAlways(downloadInfo);
        return updated;
    }

    @Override
    public void clearAll() {
        try {
            memoryCache.clearAll();
        } catch (SQLiteException e2) {
            e2.printStackTrace();
        }

        if (!DownloadUtils.useRemoteStore()) {
            dbCache.clearAll();
            return;
        }

        IDownloadStore storeManager = DownloadStoreFactory.getStore(true);
        if (storeManager != null) { // 优先尝试使用远程数据库缓存
            storeManager.compact();
        } else {
            dbCache.clearAll();
        }
    }

    @Override
    public List<DownloadInfo> findInfosByPath(String str) {
        return memoryCache.findInfosByPath(str);
    }

    @Override
    public DownloadInfo findInfoByIndex(int i) {
        return memoryCache.findInfoByIndex(i);
    }

    @Override
    public boolean hasAnyInfo() {
        return syncSuccess;
    }

    @Override
    public List<DownloadInfo> findInfosByTag(String str) {
        return memoryCache.findInfosByTag(str);
    }

    @Override
    public List<DownloadChunk> getChunks(int i) {
        return memoryCache.getChunks(i);
    }

    @Override
    public boolean isEmpty() {
        if (syncSuccess) {
            return true;
        }
        synchronized (DefaultDownloadCache.this) {
            if (!syncSuccess) {
                DownloaderLogger.info("DefaultDownloadCache", "ensureDownloadCacheSyncSuccess: waiting start!!!!");
                try {
                    this.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DownloaderLogger.info("DefaultDownloadCache", "ensureDownloadCacheSyncSuccess: waiting end!!!!");
            }
        }

        return syncSuccess;
    }

    @Override
    public boolean clearDownloadData(int id) {
        memoryCache.clearDownloadData(id);
        return dbCache.clearDownloadData(id);
    }

    @Override
    public boolean isInfoPresent(int i) {
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.isInfoPresent(i);
        } else {
            IDownloadStore downloadProcessDispatcher = DownloadStoreFactory.getStore(true);
            if (downloadProcessDispatcher != null) {
                downloadProcessDispatcher.hasTaskState(i);
            } else {
                dbCache.isInfoPresent(i);
            }
        }
        return memoryCache.isInfoPresent(i);
    }

    @Override
    public void deleteSegments(int id) {
        memoryCache.deleteSegments(id);
        if (!DownloadUtils.useRemoteStore()) {
            dbCache.deleteSegments(id);
            return;
        }
        IDownloadStore iDownloadManager = DownloadStoreFactory.getStore(true);
        if (iDownloadManager != null) {
            iDownloadManager.clearTaskState(id);
        } else {
            dbCache.deleteSegments(id);
        }
    }
}
