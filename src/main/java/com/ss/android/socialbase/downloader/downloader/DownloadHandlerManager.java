/*
 * Routes download operations between two stores, the one from DownloadStoreFactory.getStore(true)
 * and the one from getStore(false), and caches per download id which store a task belongs to.
 * startDownload picks the store through prepareDownloadHandler, which may move task info and
 * chunks between stores when the choice changes, and then hands the task to that store. Most
 * per-id methods look the choice up again through getDownloadHandler and forward to that store,
 * returning null, 0 or false when no store comes back. Bulk and query methods touch both stores
 * instead, and query results are merged by id. ReadyCallbacks waiting for the getStore(true) store
 * are kept in a list that notifyAllListeners wakes.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.impls.DownloadHandleService;
import com.ss.android.socialbase.downloader.impls.DownloadStoreFactory;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import sdk.download.core.base.module.report.TaskReporter;
import downloader.core.base.engine.impl.depend.Notifier;
import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.ReadyCallback;
import sdk.download.lib.base.core.depend.StatusListener;
import downloader.aidl.depend.Stream;
import sdk.download.core.common.base.constants.ListenerType;
import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;

public class DownloadHandlerManager {
    /**
     * Callbacks waiting for the getStore(true) store. Every access locks the list object itself
     * through synchronized(listeners), so replacing the list would leave threads locking different
     * objects.
     */
    private volatile List<ReadyCallback> listeners = new ArrayList<>();
    /**
     * Handler bound to the main Looper, so the delayed insertEvent calls that startDownload posts
     * for canceled tasks run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cache of the store choice per id: true means getStore(true), false means getStore(false),
     * and no entry means unknown. getCachedStatus reads it and setDownloadState writes it, both
     * synchronized on this instance.
     */
    private volatile SparseArray<Boolean> downloadStates = new SparseArray<>();

    private static volatile DownloadHandlerManager instance;

    /**
     * Lazily creates the single shared instance with double-checked locking. The volatile field
     * makes the fully built object visible to threads that skip the lock.
     */
    public static DownloadHandlerManager getInstance() {
        if (instance == null) {
            synchronized (DownloadHandlerManager.class) {
                if (instance == null) {
                    instance = new DownloadHandlerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Merges two lists without duplicate ids. Each entry is put into the given SparseArray only
     * when its id is absent, so the first list wins a clash and null lists and entries are
     * skipped. The result follows the array's ascending key order: first-list ids 5 and 2 plus
     * second-list ids 2 and 9 give 2, 5, 9, with id 2 from the first list. Entries already in the
     * passed array also appear and beat both lists.
     */
    private List<DownloadInfo> mergeDownloadInfos(List<DownloadInfo> firstList, List<DownloadInfo> secondList,
                                                  SparseArray<DownloadInfo> downloadInfoSparseArray) {
        List<DownloadInfo> results = new ArrayList<>();

        if (firstList != null) {
            for (DownloadInfo downloadInfo : firstList) {
                if (downloadInfo != null) {
                    DownloadInfo cacheInfo = downloadInfoSparseArray.get(downloadInfo.getId());
                    if (cacheInfo == null) {
                        downloadInfoSparseArray.put(downloadInfo.getId(), downloadInfo);
                    }
                }
            }
        }

        if (secondList != null) {
            for (DownloadInfo downloadInfo : secondList) {
                if (downloadInfo != null) {
                    DownloadInfo cacheInfo = downloadInfoSparseArray.get(downloadInfo.getId());
                    if (cacheInfo == null) {
                        downloadInfoSparseArray.put(downloadInfo.getId(), downloadInfo);
                    }
                }
            }
        }

        for (int i = 0; i < downloadInfoSparseArray.size(); i++) {
            results.add(downloadInfoSparseArray.get(downloadInfoSparseArray.keyAt(i)));
        }

        return results;

    }

    /**
     * Chooses the store for a task about to start, migrates its data if the choice differs from
     * the cached one, and records the new choice. Returns null for a null task or a task without
     * DownloadInfo, which startDownload then reports as error 1003.
     */
    private IDownloadStore prepareDownloadHandler(DownloadTask task) {
        if (task == null) {
            return null;
        }
        DownloadInfo downloadInfo = task.getDownloadInfo();
        if (downloadInfo == null) {
            return null;
        }
        boolean useDefaultHttpService = downloadInfo.isUseDefaultHttpService();
        // Type 1 selects getStore(true). A task using the default HTTP service starts at 1, and
        // the main process or a single-process setup forces 1 anyway. Only a non-main process in
        // multi-process mode can end with 0, for a task that does not use the default HTTP
        // service.
        int downloadType = useDefaultHttpService ? 1 : 0;
        boolean isMainProcess = DownloadUtils.isMainProcess();
        if (isMainProcess || !DownloadUtils.isMultiProcess()) {
            downloadType = 1;
        }
        // -1 means no choice is known yet for this id, and that skips migration entirely.
        int oldDownloadType = getDownloadType(downloadInfo.getId());
        // 下载类型发生变化时，在两个存储之间迁移任务信息和分片
        if (oldDownloadType >= 0 && oldDownloadType != downloadType) {
            try {
                // Moving from type 1 to 0 in multi-process mode: removeTask runs on getStore(true)
                // before its info is read back. That info is inserted into getStore(false), and
                // chunks are copied over through DownloadUtils.copyChunks only when the info
                // reports more than one chunk.
                if (oldDownloadType == 1) {
                    if (DownloadUtils.isMultiProcess()) {
                        DownloadStoreFactory.getStore(true).removeTask(downloadInfo.getId());
                        DownloadInfo newDownloadInfo = DownloadStoreFactory.getStore(true).getInfo(downloadInfo.getId());
                        if (newDownloadInfo != null) {
                            DownloadStoreFactory.getStore(false).insertInfo(newDownloadInfo);
                        }
                        if (newDownloadInfo != null && newDownloadInfo.getChunkCount() > 1) {
                            List<DownloadChunk> chunks = DownloadStoreFactory.getStore(true).getChunks(downloadInfo.getId());
                            if (chunks != null) {
                                List<DownloadChunk> deepCloneList = DownloadUtils.copyChunks(chunks);
                                DownloadStoreFactory.getStore(false).saveChunks(downloadInfo.getId(), deepCloneList);
                            }
                        }
                    }

                } else {
                    // Moving from type 0 to 1 in multi-process mode: the task is removed from
                    // getStore(false), and the chunks read after that call are copied into
                    // getStore(true), but the info itself is not copied. In a single process the
                    // task is instead marked running and getStore(true) receives status code 1.
                    if (DownloadUtils.isMultiProcess()) {
                        DownloadStoreFactory.getStore(false).removeTask(downloadInfo.getId());
                        List<DownloadChunk> chunks = DownloadStoreFactory.getStore(false).getChunks(downloadInfo.getId());
                        if (chunks != null) {
                            List<DownloadChunk> deepCloneList = DownloadUtils.copyChunks(chunks);
                            DownloadStoreFactory.getStore(true).saveChunks(downloadInfo.getId(), deepCloneList);
                        }
                    } else {
                        task.setRunning(true);
                        DownloadStoreFactory.getStore(true).updateStatusCode(1, downloadInfo.getId());
                    }
                }
            } catch (Throwable e) {
                // On any failure the previous type is kept, so the task stays routed to the store
                // it was already in.
                e.printStackTrace();
                downloadType = oldDownloadType;

            }
        }
        // Recording the choice here is what lets getDownloadHandler send the later per-id calls to
        // the same store.
        updateDownloadStatus(downloadInfo.getId(), downloadType == 1);
        return DownloadStoreFactory.getStore(downloadType == 1);
    }

    /**
     * Hands the Notifier to the routed store's saveTaskState; getDownloadListener reads it back
     * through getTaskState.
     */
    public void setStatusListener(int downLoadId, Notifier listener) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.saveTaskState(downLoadId, listener);
    }

    /**
     * Returns 1 for getStore(true), 0 for getStore(false) or -1 when unknown. The main process,
     * and any process whose getStore(true) store is not yet loaded, answers from the local cache.
     * Otherwise that store's getStatus answers and the cache is not consulted.
     */
    public int getDownloadType(int downloadId) {
        if (DownloadUtils.isMainProcess() || !DownloadStoreFactory.getStore(true).isLoaded()) {
            return getCachedStatus(downloadId);
        }
        return DownloadStoreFactory.getStore(true).getStatus(downloadId);
    }

    /**
     * The id depends only on the two strings, through DownloadComponentManager.lookupDownloadId,
     * so findDownloadInfo can recompute it.
     */
    public int generateDownloadId(String url, String name) {
        return DownloadComponentManager.lookupDownloadId(url, name);
    }

    /**
     * Unlike the other queries, this one concatenates both stores' results without merging by id,
     * so a task held by both stores appears twice. It returns null only when both stores return
     * null, and returns one store's list as is when only that one is non-null.
     */
    public List<DownloadInfo> queryDownloadsByKey(String downLoadKey) {
        List<DownloadInfo> localAppList = DownloadStoreFactory.getStore(false).getInfosByKey(downLoadKey);
        List<DownloadInfo> globalAppList = DownloadStoreFactory.getStore(true).getInfosByKey(downLoadKey);

        if (localAppList == null && globalAppList == null) {
            return null;
        } else if (localAppList != null && globalAppList != null) {
            List<DownloadInfo> allList = new ArrayList<DownloadInfo>(localAppList);
            allList.addAll(globalAppList);
            return allList;
        } else if (localAppList != null) {
            return localAppList;
        }
        return globalAppList;
    }

    public void setTotalBytes(int downLoadId, long totalBytes) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.updateLength(downLoadId, totalBytes);
    }

    /**
     * Passes the event to the routed store's updateTaskSnapshot, keyed by the listener's hashCode,
     * or by 0 for a null listener.
     */
    public void notifyDownloadEvent(int downLoadId, DownloadListener serviceListener,
                                    ListenerType eventData, boolean clearFlag) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.updateTaskSnapshot(downLoadId,
                serviceListener == null ? 0 : serviceListener.hashCode(),
                serviceListener, eventData, clearFlag);
    }

    /**
     * Same routing as notifyDownloadEvent, but calls enqueueTask, keyed by the listener's
     * hashCode, and passes along the extra enableSmartLogic flag.
     */
    public void notifyDownloadEventWithFlags(int downLoadId, DownloadListener serviceListener,
                                             ListenerType eventData, boolean clearFlag,
                                             boolean enableSmartLogic) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.enqueueTask(downLoadId,
                serviceListener.hashCode(),
                serviceListener, eventData, clearFlag, enableSmartLogic);
    }

    /**
     * Caches the choice first. When this is not the main process and getStore(true) is loaded, it
     * mirrors the choice there through setResumable. If the download service has not started and
     * this is a non-main process in single-process mode, it sends a PROCESS_NOTIFY intent carrying
     * the id to DownloadHandleService, and a failure to start that service is only printed.
     */
    public void updateDownloadStatus(int downLoadId, boolean isRunning) {
        setDownloadState(downLoadId, isRunning);
        if (!DownloadUtils.isMainProcess() && DownloadStoreFactory.getStore(true).isLoaded()) {
            DownloadStoreFactory.getStore(true).setResumable(downLoadId, isRunning);
        }
        if (!DownloadComponentManager.isServiceStarted()) {
            if (!DownloadUtils.isMainProcess() && !DownloadUtils.isMultiProcess()) {
                try {
                    Intent intent = new Intent(DownloadComponentManager.getAppContext(),
                            DownloadHandleService.class);
                    intent.setAction("com.ss.android.downloader.action.PROCESS_NOTIFY");
                    intent.putExtra("extra_download_id", downLoadId);
                    DownloadComponentManager.getAppContext().startService(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In the main process the callback fires at once and is not kept. Elsewhere it fires at once
     * if getStore(true) is already loaded and is still added to the list, so a later
     * notifyAllListeners can call it again. A callback already in the list is not added twice.
     */
    public void registerListener(ReadyCallback readyResult) {
        if (readyResult == null) {
            return;
        }
        if (DownloadUtils.isMainProcess()) {
            readyResult.onReady();
            return;
        }
        if (DownloadStoreFactory.getStore(true).isLoaded()) {
            readyResult.onReady();
        }
        synchronized (listeners) {
            if (!listeners.contains(readyResult)) {
                listeners.add(readyResult);
            }
        }
    }

    public void addGlobalListener(StatusListener listener) {
        DownloadComponentManager.addStatusListener(listener);
    }

    /**
     * Calls removeByNames with the same keys on getStore(false) first, then getStore(true),
     * skipping a null store.
     */
    public void cleanDownloadTasks(List<String> keys) {
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localAppStore.removeByNames(keys);
        }
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalAppStore.removeByNames(keys);
        }
    }

    /**
     * A null store is reported to TaskReporter with code 1003 and the task's status, or 0 when the
     * task has no info, while a null task is dropped silently. A canceled task is inserted into
     * its store 500 ms later on the main thread; any other task is inserted at once.
     */
    public void startDownload(DownloadTask callerTack) {
        final IDownloadStore downloadHandler = prepareDownloadHandler(callerTack);
        if (downloadHandler == null) {
            if (callerTack == null) {
                return;
            }
            TaskReporter.reportError(callerTack.getRetryPolicy(), callerTack.getDownloadInfo(), new BaseException(1003, "tryDownload but getDownloadHandler failed"),
                    callerTack.getDownloadInfo() != null ? callerTack.getDownloadInfo().getStatus() : 0);
            return;
        }
        if (callerTack.isCanceled()) {
            final DownloadTask downloadTask = callerTack;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadHandler.insertEvent(downloadTask);
                }
            }, 500);
        } else {
            downloadHandler.insertEvent(callerTack);
        }
    }

    /**
     * Saves the info into the store routed for its id and returns that store's saveInfo result.
     * Returns false for null info or when no store comes back.
     */
    public boolean resumeDownload(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        IDownloadStore downloadHandler = getDownloadHandler(info.getId());
        if (downloadHandler == null) {
            return false;
        }
        return downloadHandler.saveInfo(info);
    }

    /**
     * Maps the cache to getDownloadType's codes: -1 when the id was never recorded, 1 for true and
     * 0 for false.
     */
    public synchronized int getCachedStatus(int downLoadId) {
        if (downloadStates.get(downLoadId) == null) {
            return -1;
        }
        return downloadStates.get(downLoadId) ? 1 : 0;
    }

    /**
     * Derives the id from the two strings, then reads the info from the store routed for that id.
     * An id with no recorded type is looked up in getStore(false).
     */
    public DownloadInfo findDownloadInfo(String name, String title) {
        int downloadId = generateDownloadId(name, title);
        IDownloadStore downloadHandler = getDownloadHandler(downloadId);
        if (downloadHandler == null) {
            return null;
        }
        return downloadHandler.getInfo(downloadId);
    }

    /**
     * Asks both stores through getInfosByPath and merges by id, so a task found in both is
     * returned once, as the getStore(false) entry.
     */
    public List<DownloadInfo> queryDownloadsByName(String name) {
        SparseArray<DownloadInfo> downloadSet = new SparseArray<>();
        List<DownloadInfo> localList = null;
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localList = localAppStore.getInfosByPath(name);
        }
        List<DownloadInfo> globalList = null;
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalList = globalAppStore.getInfosByPath(name);
        }
        return mergeDownloadInfos(localList, globalList, downloadSet);
    }

    public void removeGlobalListener(StatusListener listener) {
        DownloadComponentManager.removeStatusListener(listener);
    }

    /**
     * Forwards to the routed store's saveTaskSnapshot, keyed by the listener's hashCode.
     */
    public void notifyDownloadAction(int downLoadId, DownloadListener serviceListener,
                                     ListenerType eventData, boolean clearFlag) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.saveTaskSnapshot(downLoadId, serviceListener.hashCode(),
                serviceListener, eventData, clearFlag);
    }

    /**
     * Calls onReady on each non-null registered callback while holding the list lock. Callbacks
     * stay registered afterwards.
     */
    public void notifyAllListeners() {
        synchronized (listeners) {
            for (ReadyCallback listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onReady();
            }
        }
    }

    /**
     * Synchronized on this instance like getCachedStatus, because SparseArray is not thread-safe
     * on its own.
     */
    public synchronized void setDownloadState(int downLoadId, boolean state) {
        downloadStates.put(downLoadId, state ? true : false);
    }

    /**
     * Removes the callback under the list lock; a null or unregistered callback changes nothing.
     */
    public void unregisterListener(ReadyCallback readyResult) {
        if (readyResult == null) {
            return;
        }
        synchronized (listeners) {
            if (listeners.contains(readyResult)) {
                listeners.remove(readyResult);
            }
        }
    }

    /**
     * An id with no recorded type makes getDownloadType return -1, and that falls to
     * getStore(false).
     */
    public IDownloadStore getDownloadHandler(int downloadId) {
        int downloadType = getDownloadType(downloadId);
        // The store startDownload handed the task to (type 1 is getStore(true)) also serves its
        // later calls.
        return DownloadStoreFactory.getStore(downloadType == 1);
    }

    /**
     * Calls deleteByNames with the same keys on getStore(false) first, then getStore(true),
     * skipping a null store.
     */
    public void pauseDownloads(List<String> keyList) {
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localAppStore.deleteByNames(keyList);
        }
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalAppStore.deleteByNames(keyList);
        }
    }

    /**
     * Queries both stores through getInfosByMime and merges by id, and getStore(false) entries win
     * a clash.
     */
    public List<DownloadInfo> queryDownloadsByUrl(String url) {

        SparseArray<DownloadInfo> downloadSet = new SparseArray<>();
        List<DownloadInfo> localList = null;
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localList = localAppStore.getInfosByMime(url);
        }
        List<DownloadInfo> globalList = null;
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalList = globalAppStore.getInfosByMime(url);
        }
        return mergeDownloadInfos(localList, globalList, downloadSet);
    }

    /**
     * In multi-process mode both stores receive setPaused: getStore(true) goes first when
     * FlagUtils reports the flag set, and getStore(false) goes first otherwise. Otherwise only the
     * routed store receives it, and getStore(true) then gets status code 2 for the id.
     */
    public void setDownloadPermission(int downloadId, boolean enabled) {
        if (DownloadUtils.isMultiProcess()) {
            if (FlagUtils.hasFlag(8388608)) {
                IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
                if (globalAppStore != null) {
                    globalAppStore.setPaused(downloadId, enabled);
                }
                IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
                if (localAppStore != null) {
                    localAppStore.setPaused(downloadId, enabled);
                }
            } else {
                IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
                if (localAppStore != null) {
                    localAppStore.setPaused(downloadId, enabled);
                }
                IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
                if (globalAppStore != null) {
                    globalAppStore.setPaused(downloadId, enabled);
                }
            }
        } else {
            IDownloadStore downloadHandler = getDownloadHandler(downloadId);
            if (downloadHandler != null) {
                downloadHandler.setPaused(downloadId, enabled);
            }
            DownloadStoreFactory.getStore(true).updateStatusCode(2, downloadId);
        }

    }

    /**
     * Calls clearAll on getStore(false) first, then getStore(true), skipping a null store.
     */
    public void cancelAllDownloads() {
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localAppStore.clearAll();
        }
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalAppStore.clearAll();
        }
    }

    /**
     * Queries both stores through getInfosByUrl and merges by id, and getStore(false) entries win
     * a clash.
     */
    public List<DownloadInfo> queryDownloadsByTitle(String title) {
        SparseArray<DownloadInfo> downloadSet = new SparseArray<>();

        List<DownloadInfo> localList = null;
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localList = localAppStore.getInfosByUrl(title);
        }
        List<DownloadInfo> globalList = null;
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalList = globalAppStore.getInfosByUrl(title);
        }
        return mergeDownloadInfos(localList, globalList, downloadSet);
    }

    /**
     * Calls removeTask on the store routed for the id; does nothing when no store comes back.
     */
    public void cancelDownload(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.removeTask(downLoadId);
    }

    /**
     * Returns the routed store's info for the id, or null when no store comes back.
     */
    public DownloadInfo getDownloadInfo(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return null;
        }
        DownloadInfo info = downloadHandler.getInfo(downLoadId);
        return info;
    }

    /**
     * Consults only getStore(false) through isReady; returns false when that store is null.
     */
    public boolean hasActiveDownloads() {
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            return localAppStore.isReady();
        }
        return false;
    }

    /**
     * Forwards the flag to the routed store's setTaskEnabled.
     */
    public void setResumeSupported(int downLoadId, boolean enabled) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.setTaskEnabled(downLoadId, enabled);
    }

    public boolean isServiceAvailable() {
        return DownloadComponentManager.isPrimaryHttpServiceReady();
    }

    /**
     * Queries both stores through getInfosByTag and merges by id, and getStore(false) entries win
     * a clash.
     */
    public List<DownloadInfo> queryDownloadsByPath(String path) {
        SparseArray<DownloadInfo> downloadSet = new SparseArray<>();
        List<DownloadInfo> localList = null;
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localList = localAppStore.getInfosByTag(path);
        }
        List<DownloadInfo> globalList = null;
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalList = globalAppStore.getInfosByTag(path);
        }
        return mergeDownloadInfos(localList, globalList, downloadSet);
    }

    /**
     * Returns the routed store's isTaskActive for the id, or false when no store comes back.
     */
    public boolean isDownloadPaused(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return false;
        }
        return downloadHandler.isTaskActive(downLoadId);
    }

    /**
     * Calls deleteChunks on the routed store for the id.
     */
    public void pauseDownload(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.deleteChunks(downLoadId);
    }

    /**
     * Returns the routed store's getDownloadedBytes, or 0 when no store comes back.
     */
    public long getDownloadBytes(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return 0;
        }
        return downloadHandler.getDownloadedBytes(downLoadId);
    }

    /**
     * Calls resetTask on the routed store for the id.
     */
    public void deleteDownload(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.resetTask(downLoadId);
    }

    /**
     * Returns the routed store's getVersion for the id, or 0 when no store comes back.
     */
    public int getDownloadStatus(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return 0;
        }
        return downloadHandler.getVersion(downLoadId);
    }

    /**
     * Returns the routed store's containsTask result, or false when no store comes back.
     */
    public boolean isDownloadCompleted(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return false;
        }
        return downloadHandler.containsTask(downLoadId);
    }

    /**
     * Returns the routed store's isCompleted result, or false when no store comes back.
     */
    public boolean isDownloadPending(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return false;
        }
        return downloadHandler.isCompleted(downLoadId);
    }

    /**
     * Returns the routed store's getSetting for the id, or null when no store comes back.
     */
    public NotificationClickHandler getDownloadConfig(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return null;
        }
        return downloadHandler.getSetting(downLoadId);
    }

    public Notifier getDownloadListener(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return null;
        }
        return downloadHandler.getTaskState(downLoadId);
    }

    /**
     * Calls deleteTask on the routed store for the id.
     */
    public void retryDownload(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return;
        }
        downloadHandler.deleteTask(downLoadId);
    }

    /**
     * Calls cancelNotification for the id on getStore(false) first, then getStore(true), skipping
     * a null store.
     */
    public void removeDownloadRecord(int downLoadId) {
        IDownloadStore localAppStore = DownloadStoreFactory.getStore(false);
        if (localAppStore != null) {
            localAppStore.cancelNotification(downLoadId);
        }
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore != null) {
            globalAppStore.cancelNotification(downLoadId);
        }
    }

    /**
     * Returns the routed store's getResultHandler for the id, or null when no store comes back.
     */
    public Stream getDownloadDetail(int downLoadId) {
        IDownloadStore downloadHandler = getDownloadHandler(downLoadId);
        if (downloadHandler == null) {
            return null;
        }
        return downloadHandler.getResultHandler(downLoadId);
    }

    /**
     * Id 0 is ignored. The id is recorded as belonging to getStore(true) in the cache only,
     * without the setResumable mirroring or service start that updateDownloadStatus does. Then
     * closeDatabase is called on getStore(true) if that store is non-null.
     */
    public void startDownloadTask(int downLoadId) {
        if (downLoadId == 0) {
            return;
        }
        setDownloadState(downLoadId, true);
        IDownloadStore globalAppStore = DownloadStoreFactory.getStore(true);
        if (globalAppStore == null) {
            return;
        }
        globalAppStore.closeDatabase();
    }
}
