/*
 * Routes download store and service calls either to a bound remote download service through a
 * binder interface or, while no binder is attached, to an in-process dispatcher; some calls
 * instead do nothing in that state. The volatile aidlService field is the shared switch. The
 * constructor registers this object as the binder callback, onBinderReady fills the field from the
 * delivered IBinder, and onDisconnected clears it. Each remote call catches RemoteException,
 * prints it and falls through to a default such as null, false, 0 or -1. In multi-process mode,
 * binding also registers a progress listener so the remote side can trigger retry or pause here.
 */
package com.ss.android.socialbase.downloader.impls;

import sdk.download.core.common.base.constants.ListenerType;
import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.ProcessProgressListener;
import downloader.aidl.depend.Stream;
import downloader.core.base.engine.impl.depend.Notifier;
import app.downloader.log.DownloaderLogger;
import downloader.ipc.DownloadUtils;
import downloader.ipc.RemoteAdapters;

import android.app.Notification;
import android.os.IBinder;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.downloader.DownloadAidlInterface;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.downloader.IDownloadStore;
import com.ss.android.socialbase.downloader.downloader.IndependentProcessDownloadService;
import com.ss.android.socialbase.downloader.downloader.IDownloadServiceProxy;
import com.ss.android.socialbase.downloader.downloader.IServiceConnectionCallback;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;

/**
 * DownloadService AIDL 代理
 */

public class AidlDownloadServiceProxy implements IDownloadStore, IServiceConnectionCallback {

    /**
     * Log tag passed to DownloaderLogger by the foreground and notification methods.
     */
    private static final String TAG = "o000oOoO";
    /**
     * Non-null only between onBinderReady and onDisconnected; volatile so a binding set on the
     * callback thread is visible to threads calling the store methods.
     */
    private volatile DownloadAidlInterface aidlService;
    /**
     * Fallback store used by many methods while aidlService is null; it is created eagerly, so
     * those fallback calls never hit a null field.
     */
    private IDownloadStore inProcessService = new DownloadServiceDispatcher();
    /**
     * Supplies the binder through the registered callback, and also serves the calls that work
     * without a binder: release, notification cancel, and log and event recording.
     */
    private IDownloadServiceProxy<IndependentProcessDownloadService> serviceManager;

    /**
     * Registering this instance is what lets onBinderReady and onDisconnected reach it; until
     * onBinderReady runs, calls take the in-process path or are dropped.
     */
    public AidlDownloadServiceProxy() {
        serviceManager = DownloadComponentManager.getDownloadFileHelper();
        serviceManager.setBinderCallback(this);
    }

    /**
     * Bound, this forwards to the remote queryInfos.
     */
    @Override
    public List<DownloadInfo> getInfosByMime(String url) {
        // Same shape as most methods here: a null binder selects the local dispatcher, otherwise
        // the call crosses the process boundary and may throw RemoteException.
        if (aidlService == null) {
            return inProcessService.getInfosByMime(url);
        } else {
            try {
                return aidlService.queryInfos(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the remote call threw, so callers must handle a null list.
        return null;
    }

    /**
     * Bound, this forwards to the remote querySuccessInfos.
     */
    @Override
    public List<DownloadInfo> getInfosByPath(String url) {
        if (aidlService == null) {
            return inProcessService.getInfosByPath(url);
        } else {
            try {
                return aidlService.querySuccessInfos(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Bound, this forwards to the remote queryUnfinishedInfos.
     */
    @Override
    public List<DownloadInfo> getInfosByKey(String url) {
        if (aidlService == null) {
            return inProcessService.getInfosByKey(url);
        } else {
            try {
                return aidlService.queryUnfinishedInfos(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unbound, this does nothing; bound, it forwards to the remote restoreTasks rather than
     * closing anything locally.
     */
    @Override
    public void closeDatabase() {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.restoreTasks();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound, the keys go to the remote restoreByKeys; unbound, to the local removeByNames.
     */
    @Override
    public void removeByNames(List<String> extraKeys) {
        if (aidlService == null) {
            inProcessService.removeByNames(extraKeys);
        } else {
            try {
                aidlService.restoreByKeys(extraKeys);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolved in this process through the component manager, so the id is the same whether or not
     * a binder is attached.
     */
    @Override
    public int findTaskId(String url, String md5) {
        return DownloadComponentManager.lookupDownloadId(url, md5);
    }

    /**
     * Composes findTaskId and getInfo, so the lookup itself follows getInfo's binder-or-local
     * choice.
     */
    @Override
    public DownloadInfo findInfo(String url, String md5) {
        return getInfo(findTaskId(url, md5));
    }

    /**
     * Releases through the service manager; aidlService is left as is here and is cleared only
     * when onDisconnected arrives.
     */
    @Override
    public void compact() {
        IDownloadServiceProxy<IndependentProcessDownloadService> manager = serviceManager;
        if (manager != null) {
            manager.release();
        }
    }

    @Override
    public void insertInfo(DownloadInfo info) {

    }

    /**
     * Returns false both for a remote failure and for whatever false the service reports.
     */
    @Override
    public boolean updateInfo(DownloadInfo info) {
        if (aidlService == null) {
            return inProcessService.updateInfo(info);
        } else {
            try {
                return aidlService.updateInfo(info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void insertChunk(DownloadChunk chunk) {
        if (aidlService == null) {
            inProcessService.insertChunk(chunk);
        } else {
            try {
                aidlService.insertChunk(chunk);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound, this forwards to the remote clearData.
     */
    @Override
    public void clearAll() {
        if (aidlService == null) {
            inProcessService.clearAll();
        } else {
            try {
                aidlService.clearData();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unbound, the request is dropped; bound, the id goes to the remote cancel.
     */
    @Override
    public void removeTask(int id) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.cancel(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbound, the request is dropped; bound, the id goes to the remote resume.
     */
    @Override
    public void deleteTask(int id) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.resume(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike insertChunk, there is no local fallback: unbound chunks are not saved anywhere.
     */
    @Override
    public void saveChunks(int id, List<DownloadChunk> chunks) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.saveChunks(id, chunks);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is returned only after a remote failure; the local path's result passes through
     * unchanged.
     */
    @Override
    public List<DownloadChunk> getChunks(int id) {
        if (aidlService == null) {
            return inProcessService.getChunks(id);
        } else {
            try {
                return aidlService.getChunks(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The listener is wrapped for the binder with a flag that is true for every strategy except
     * SUB, and the strategy crosses as its ordinal, so both sides must share the ListenerType
     * constant order. Example: SUB sends false and SUB.ordinal(). Strategy must be non-null when
     * bound, since ordinal() is called on it.
     */
    @Override
    public void saveTaskSnapshot(int downloadId, int status, DownloadListener listener, ListenerType strategy,
                                 boolean isSilent) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.saveTaskSnapshot(downloadId, status,
                RemoteAdapters.toRemoteDownloadListener(listener, strategy != ListenerType.SUB),
                strategy.ordinal(), isSilent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same listener wrapping and ordinal encoding as saveTaskSnapshot; dropped when
     * unbound.
     */
    @Override
    public void updateTaskSnapshot(int downloadId, int status, DownloadListener taskListener,
                                   ListenerType taskStrategy, boolean isSilent) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.updateTaskSnapshot(downloadId, status,
                RemoteAdapters.toRemoteDownloadListener(taskListener,
                    taskStrategy != ListenerType.SUB),
                taskStrategy.ordinal(), isSilent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same listener conversion, also passing the reset flag; with no binder the task is
     * not enqueued at all.
     */
    @Override
    public void enqueueTask(int sequence, int direction, DownloadListener listener, ListenerType strategy,
                            boolean isSilent, boolean reset) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.enqueueTask(sequence, direction,
                RemoteAdapters.toRemoteDownloadListener(listener, strategy != ListenerType.SUB),
                strategy.ordinal(), isSilent, reset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths keep the same deleteByNames name and argument.
     */
    @Override
    public void deleteByNames(List<String> names) {
        if (aidlService == null) {
            inProcessService.deleteByNames(names);
        } else {
            try {
                aidlService.deleteByNames(names);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also the second step of findInfo.
     */
    @Override
    public DownloadInfo getInfo(int id) {
        if (aidlService == null) {
            return inProcessService.getInfo(id);
        } else {
            try {
                return aidlService.getInfo(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The notifier is converted to its remote form before crossing; with no binder nothing is
     * stored.
     */
    @Override
    public void saveTaskState(int downloadId, Notifier notifier) {
        if (aidlService != null) {
            try {
                aidlService.saveTaskState(downloadId, RemoteAdapters.toRemoteNotifier(notifier));
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * The remote result is converted back to a local Notifier; null when unbound or when the call
     * throws.
     */
    @Override
    public Notifier getTaskState(int downloadId) {
        if (aidlService != null) {
            try {
                return RemoteAdapters.fromRemoteNotifier(aidlService.getTaskState(downloadId));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Also used by onBinderReady to register the cross-process progress listener; dropped when
     * unbound.
     */
    @Override
    public void saveSetting(ProcessProgressListener callback) {
        if (aidlService != null) {
            try {
                aidlService.saveSetting(RemoteAdapters.toRemoteProgressCallback(callback));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remote result is converted back through fromRemoteFilter; null when unbound or on
     * failure.
     */
    @Override
    public NotificationClickHandler getSetting(int id) {
        if (aidlService != null) {
            try {
                return RemoteAdapters.fromRemoteFilter(aidlService.getSetting(id));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The remote result is converted back through fromRemoteUriResolver; null when unbound or on
     * failure.
     */
    @Override
    public Stream getResultHandler(int id) {
        if (aidlService != null) {
            try {
                return RemoteAdapters.fromRemoteUriResolver(aidlService.getResultHandler(id));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Local lookup while unbound, remote getInfosByUrl otherwise; null only after a remote
     * failure.
     */
    @Override
    public List<DownloadInfo> getInfosByUrl(String url) {
        if (aidlService == null) {
            return inProcessService.getInfosByUrl(url);
        } else {
            try {
                return aidlService.getInfosByUrl(url);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unlike the other list queries, there is no local fallback, so unbound calls return null.
     */
    @Override
    public List<DownloadInfo> getInfosByTag(String tag) {
        if (aidlService != null) {
            try {
                return aidlService.getInfosByTag(tag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unbound, the status comes from DownloadHandlerManager's cache; -1 marks a failed remote
     * call.
     */
    @Override
    public int getStatus(int id) {
        if (aidlService == null) {
            return DownloadHandlerManager.getInstance().getCachedStatus(id);
        } else {
            try {
                return aidlService.getStatus(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns 0 when unbound or after a failure, which callers cannot tell apart from zero bytes
     * downloaded.
     */
    @Override
    public long getDownloadedBytes(int id) {
        if (aidlService == null) {
            return 0;
        } else {
            try {
                return aidlService.getDownloadedBytes(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Answered by the remote isServiceForeground; unbound, a warning is logged and false is
     * returned.
     */
    @Override
    public boolean hasRunningTasks() {
        if (aidlService == null) {
            DownloaderLogger.warn(TAG, "isServiceForeground, aidlService is null");
        } else {
            DownloaderLogger.info(TAG, "aidlService.isServiceForeground");
            try {
                return aidlService.isServiceForeground();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Only removeTask is passed to the remote stopForeground; unbound, a warning is logged.
     */
    @Override
    public void setNetworkConstraint(boolean needStopForeground, boolean removeTask) {
        if (aidlService == null) {
            DownloaderLogger.warn(TAG, "stopForeground, aidlService is null");
        } else {
            DownloaderLogger.info(TAG, "aidlService.stopForeground");
            try {
                aidlService.stopForeground(removeTask);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound, the notification object and id are sent to the remote service; unbound, a warning is
     * logged and nothing is shown.
     */
    @Override
    public void showNotification(int downloadId, Notification notification) {
        if (aidlService == null) {
            DownloaderLogger.warn(TAG, "startForeground, aidlService is null");
        } else {
            DownloaderLogger.info(TAG, "aidlService.startForeground, id = " + downloadId);
            try {
                aidlService.showNotification(downloadId, notification);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancelNotification(int downloadId) {
        // This goes through serviceManager like compact, so it works before binding as well.
        IDownloadServiceProxy<IndependentProcessDownloadService> manager = serviceManager;
        if (manager != null) {
            manager.cancelNotification(downloadId);
        }
    }

    /**
     * False when unbound or after a remote failure, so false does not prove the task is
     * unfinished.
     */
    @Override
    public boolean isCompleted(int id) {
        if (aidlService == null) {
            return false;
        } else {
            try {
                return aidlService.isCompleted(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null logs are ignored; recording goes through the service manager, not the binder.
     */
    @Override
    public void insertLog(DownloadTask log) {
        if (log == null) {
            return;
        }
        IDownloadServiceProxy<IndependentProcessDownloadService> manager = serviceManager;
        if (manager != null) {
            manager.recordLog(log);
        }
    }

    /**
     * Same route as insertLog: null events are ignored and others go to the service manager's
     * recordEvent.
     */
    @Override
    public void insertEvent(DownloadTask event) {
        if (event == null) {
            return;
        }
        IDownloadServiceProxy<IndependentProcessDownloadService> manager = serviceManager;
        if (manager != null) {
            manager.recordEvent(event);
        }
    }

    /**
     * Clears state locally while unbound, otherwise remotely; the other side's copy is not
     * touched.
     */
    @Override
    public void clearTaskState(int downloadId) {
        if (aidlService == null) {
            inProcessService.clearTaskState(downloadId);
        } else {
            try {
                aidlService.clearTaskState(downloadId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound, a remote failure reads as false, the same as a missing state.
     */
    @Override
    public boolean hasTaskState(int downloadId) {
        if (aidlService == null) {
            return inProcessService.hasTaskState(downloadId);
        }
        try {
            return aidlService.hasTaskState(downloadId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Bound, readiness is the remote isInitialized; unbound, the local dispatcher decides.
     */
    @Override
    public boolean isReady() {
        if (aidlService == null) {
            return inProcessService.isReady();
        }
        try {
            return aidlService.isInitialized();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The whole chunk list for the id is sent in one call, locally or remotely.
     */
    @Override
    public void replaceChunks(int downloadId, List<DownloadChunk> chunks) {
        if (aidlService == null) {
            inProcessService.replaceChunks(downloadId, chunks);
        } else {
            try {
                aidlService.replaceChunks(downloadId, chunks);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the flag unchanged to whichever store is active.
     */
    @Override
    public void setTaskEnabled(int downloadId, boolean enabled) {
        if (aidlService == null) {
            inProcessService.setTaskEnabled(downloadId, enabled);
        } else {
            try {
                aidlService.setTaskEnabled(downloadId, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound, a failed remote call reads as not pending.
     */
    @Override
    public boolean isPending(int downloadId) {
        if (aidlService == null) {
            return inProcessService.isPending(downloadId);
        }
        try {
            return aidlService.isPending(downloadId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unbound, the paused flag is dropped rather than applied locally.
     */
    @Override
    public void setPaused(int id, boolean isPaused) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.setPaused(id, isPaused);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbound, the resumable flag is dropped rather than applied locally.
     */
    @Override
    public void setResumable(int id, boolean supportsResume) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.setResumable(id, supportsResume);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound, this returns the remote queryState; 0 when unbound or after a failure.
     */
    @Override
    public int getVersion(int id) {
        if (aidlService == null) {
            return 0;
        }
        try {
            return aidlService.queryState(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reports only whether a binder is attached, not whether any data has loaded.
     */
    @Override
    public boolean isLoaded() {
        return aidlService != null;
    }

    /**
     * Clearing the field switches every later call back to its unbound branch until onBinderReady
     * runs again.
     */
    @Override
    public void onDisconnected() {
        aidlService = null;
    }

    /**
     * Local calls return early so the remote branch runs only when bound.
     */
    @Override
    public void updateChunkProgress(int stepId, int chunkIndex, int processed, int total) {
        if (aidlService == null) {
            inProcessService.updateChunkProgress(stepId, chunkIndex, processed, total);
            return;
        }
        try {
            aidlService.updateChunkProgress(stepId, chunkIndex, processed, total);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as updateChunkProgress, with the delta passed as a long.
     */
    @Override
    public void updateChunkOffset(int bucketId, int slotIndex, long delta) {
        if (aidlService == null) {
            inProcessService.updateChunkOffset(bucketId, slotIndex, delta);
            return;
        }
        try {
            aidlService.updateChunkOffset(bucketId, slotIndex, delta);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as updateChunkProgress, passing seed and range unchanged.
     */
    @Override
    public void updateChunkRange(int batchId, int fileIndex, int seed, long range) {

        if (aidlService == null) {
            inProcessService.updateChunkRange(batchId, fileIndex, seed, range);
            return;
        }
        try {
            aidlService.updateChunkRange(batchId, fileIndex, seed, range);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when unbound, regardless of what the local dispatcher holds.
     */
    @Override
    public boolean containsTask(int id) {
        if (aidlService == null) {
            return false;
        }
        try {
            return aidlService.containsTask(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes in whichever store is active at call time.
     */
    @Override
    public void deleteChunks(int id) {
        if (aidlService == null) {
            inProcessService.deleteChunks(id);
        } else {
            try {
                aidlService.deleteChunks(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unbound, nothing happens; bound, the id goes to the remote pause.
     */
    @Override
    public void resetTask(int id) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.pause(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answered by the remote canResume; false when unbound or on failure.
     */
    @Override
    public boolean isTaskActive(int id) {
        if (aidlService == null) {
            return false;
        }
        try {
            return aidlService.canResume(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decided by the component manager in this process, independent of binding.
     */
    @Override
    public boolean isEmpty() {
        return DownloadComponentManager.isEmpty();
    }

    /**
     * Unbound, the local store's result is returned; bound, the info crosses through syncInfo.
     */
    @Override
    public boolean saveInfo(DownloadInfo info) {
        if (aidlService == null) {
            return inProcessService.saveInfo(info);
        }
        try {
            aidlService.syncInfo(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 远程调用的结果不被使用，始终返回 false
        return false;
    }

    /**
     * Bound only; unbound, the status code is dropped.
     */
    @Override
    public void updateStatusCode(int id, int status) {
        if (aidlService != null) {
            try {
                aidlService.updateStatus(id, status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound only, through the remote updateCurrentBytes.
     */
    @Override
    public void updateLength(int id, long bytes) {
        if (aidlService == null) {
            return;
        }
        try {
            aidlService.updateCurrentBytes(id, bytes);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is assigned before saveSetting because saveSetting returns early while aidlService
     * is null and would drop the listener.
     */
    @Override
    public void onBinderReady(IBinder proxy) {
        aidlService = DownloadAidlInterface.Stub.asInterface(proxy);
        // Only in multi-process mode is the listener registered.
        if (DownloadUtils.isMultiProcess()) {
            saveSetting(new ProcessProgressListener() {

                @Override
                public void onProgress(int modelId, int extra) {
                    // Example: onProgress(42, 1) retries download 42, then copies its chunks from
                    // the store returned by getStore(false) into the one returned by
                    // getStore(true); onProgress(42, 2) pauses it, and other values do nothing.
                    if (extra == 1) {
                        DownloadHandlerManager.getInstance().retryDownload(modelId);
                        List<DownloadChunk> chunks = DownloadStoreFactory.getStore(false).getChunks(modelId);
                        // When the source store has no chunks, only the retry happens.
                        if (chunks != null) {
                            chunks = DownloadUtils.copyChunks(chunks);
                            DownloadStoreFactory.getStore(true).saveChunks(modelId, chunks);
                        }
                    } else if (extra == 2) {
                        DownloadHandlerManager.getInstance().pauseDownload(modelId);
                    }
                }
            });
        }
    }
}
