/*
 * Implements IDownloadStore as a pass-through layer that does no storage of its own. Every call is
 * forwarded to one of the collaborators obtained from DownloadComponentManager in the constructor,
 * or to the static managers. The engine handles task control, listeners and info lookups. The
 * DownloadDao handles chunk and info persistence. The service proxy handles liveness, foreground
 * notifications and log or event recording. Methods that use the engine or proxy check for null
 * and return a neutral value (null, false or 0) instead of failing, while several DAO calls rely
 * on the DAO being present.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.downloader.IDownloadServiceProxy;
import com.ss.android.socialbase.downloader.downloader.IDownloadStore;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import sdk.download.core.base.module.report.TaskReporter;
import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.ProcessProgressListener;
import downloader.aidl.depend.Stream;
import downloader.core.base.engine.impl.depend.Notifier;
import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.common.base.constants.ListenerType;
import sdk.download.core.common.base.setting.DownloadSettings;

import java.util.List;

public class DownloadServiceDispatcher implements IDownloadStore {
    /**
     * Chosen once in the constructor and never reassigned: the network helper for non-service
     * callers, the file helper when isService is true. Every use checks it for null first.
     */
    private final IDownloadServiceProxy serviceProxy;
    /**
     * Read only once, at construction, from the "service_alive" global setting, defaulting to
     * false. A later change to that setting has no effect on an existing instance.
     */
    private final boolean serviceAlive;
    private final AbsDownloadEngine downloadEngine;
    private final DownloadDao downloadDao;

    /**
     * Delegates with isService false, so the default instance uses the network helper as its
     * proxy.
     */
    public DownloadServiceDispatcher() {
        this(false);
    }

    public DownloadServiceDispatcher(boolean isService) {
        downloadEngine = DownloadComponentManager.getDownloadService();
        downloadDao = DownloadComponentManager.getDownloadDataCache();
        if (!isService) {
            serviceProxy = DownloadComponentManager.getDownloadNetworkHelper();
        } else {
            serviceProxy = DownloadComponentManager.getDownloadFileHelper();
        }
        serviceAlive = DownloadSettings.getGlobalSettings().optBoolean("service_alive", false);
    }

    @Override
    public boolean isLoaded() {
        // All three conditions must hold. Because of short-circuiting, the proxy is not queried at
        // all when the setting is off.
        return serviceAlive && serviceProxy != null && serviceProxy.isLoaded();
    }

    @Override
    public void closeDatabase() {
        // none need to do.
    }

    @Override
    public boolean saveInfo(DownloadInfo info) {
        // Writes nothing. The result is whatever checkDownloadedFile reports for the info's
        // status, save path and name.
        if (info == null) return false;

        boolean isSuccess = DownloadUtils.checkDownloadedFile(info.getStatus(), info.getSavePath(), info.getName());
        // Only a positive file check re-enables anything. A false result leaves both switches
        // untouched and is returned as is.
        if (isSuccess) {
            // flag 0x2000000 selects which switch is turned back on
            if (FlagUtils.hasFlag(33554432)) {
                this.setTaskEnabled(info.getId(), true);
            } else {
                this.setTaskNotifyEnabled(info.getId(), true);
            }
        }
        return isSuccess;
    }

    @Override
    public void updateStatusCode(int id, int inflag) {
        // The pending list is fetched twice, once for the null check and once for iteration. A
        // null list means no listener is notified.
        if (DownloadComponentManager.getDownloadPendingTasks() != null) {
            for (ProcessProgressListener message : DownloadComponentManager.getDownloadPendingTasks()) {
                if (message != null) {
                    // The flag value is passed first and the id second, which is the reverse of
                    // this method's own parameter order.
                    message.onProgress(inflag, id);
                }
            }
        }
    }

    @Override
    public boolean hasRunningTasks() {
        return serviceProxy != null && serviceProxy.isRunning();
    }

    @Override
    public int findTaskId(String savePath, String fileName) {
        // Resolves the id through the manager's lookup instead of the engine or DAO, so it works
        // even when both are absent.
        return DownloadComponentManager.lookupDownloadId(savePath, fileName);
    }

    @Override
    public List<DownloadInfo> getInfosByMime(String mimeType) {
        if (downloadDao != null) {
            // This lookup uses the DAO's URL-based finder, passing the received string through
            // unchanged.
            return downloadDao.findInfosByUrl(mimeType);
        }
        return null;
    }

    @Override
    public void updateLength(int id, long curBytes) {
        if (downloadEngine == null) return;
        downloadEngine.setDownloadTotalBytes(id, curBytes);
    }

    @Override
    public DownloadInfo findInfo(String savePath, String fileName) {
        // Two steps: path and name resolve to an id, then getInfo fetches it. The result is null
        // whenever the engine is missing.
        return getInfo(DownloadComponentManager.lookupDownloadId(savePath, fileName));
    }

    @Override
    public List<DownloadInfo> getInfosByKey(String savePath) {
        if (downloadEngine != null) {
            return downloadEngine.getDownloadInfoList(savePath);
        }
        return null;
    }

    @Override
    public boolean isReady() {
        // Unlike the guarded finders, this and the other bare DAO calls below assume the DAO was
        // returned at construction.
        return downloadDao.hasAnyInfo();
    }

    @Override
    public void compact() {
        downloadDao.clearAll();
    }

    @Override
    public boolean isEmpty() {
        return DownloadComponentManager.isEmpty();
    }

    @Override
    public void insertInfo(DownloadInfo info) {
        downloadDao.updateDownloadInfo(info);
    }

    @Override
    public void clearAll() {
        if (downloadEngine != null) {
            downloadEngine.clearAll();
        }
    }

    @Override
    public void deleteTask(int downloadId) {
        if (downloadEngine != null) {
            // Forwards the id to the engine's resumeTask. No other engine call is made here.
            downloadEngine.resumeTask(downloadId);
        }
    }

    @Override
    public void updateTaskSnapshot(int startType, int startInnerMsgKey, DownloadListener downloadEventSniffer, ListenerType multipleDownloadNotificationListener, boolean isForce) {
        if (downloadEngine == null) return;
        // Removes the listener with the same five arguments that saveTaskSnapshot uses to add one,
        // so pairing the two calls undoes the registration.
        downloadEngine.removeListener(startType, startInnerMsgKey, downloadEventSniffer, multipleDownloadNotificationListener, isForce);
    }

    @Override
    public void saveTaskState(int taskId, Notifier taskState) {
        if (downloadEngine != null) {
            downloadEngine.saveTaskState(taskId, taskState);
        }
    }

    @Override
    public void clearTaskState(int taskIdKey) {
        // Clears task state by deleting the id's segments through the DAO, not through the engine
        // that getTaskState reads from.
        downloadDao.deleteSegments(taskIdKey);
    }

    @Override
    public boolean hasTaskState(int taskId) {
        return downloadDao.isInfoPresent(taskId);
    }

    @Override
    public Notifier getTaskState(int taskId) {
        return downloadEngine != null ? downloadEngine.getTaskState(taskId) : null;
    }

    @Override
    public void removeTask(int downloadId) {
        if (downloadEngine != null) {
            // The true flag is passed to the engine's cancel along with the id.
            downloadEngine.cancel(downloadId, true);
        }
    }

    @Override
    public void deleteChunks(int downloadId) {
        if (downloadEngine != null) {
            // Delegates to the engine's pauseTask for this id.
            downloadEngine.pauseTask(downloadId);
        }
    }

    @Override
    public void resetTask(int downloadId) {
        if (downloadEngine != null) {
            // Clears the task's data through the engine's asynchronous path, so the data may still
            // exist when this method returns.
            downloadEngine.clearTaskDataAsync(downloadId, true);
        }
    }

    @Override
    public void setTaskEnabled(int downloadId, boolean enable) {
        if (downloadEngine != null) {
            downloadEngine.setTaskEnabled(downloadId, enable);
        }
    }

    /**
     * Not part of the interface. saveInfo uses it when the flag check selects the notify switch
     * instead of the task switch.
     */
    public void setTaskNotifyEnabled(int downloadId, boolean notifyEnable) {
        if (downloadEngine != null) {
            downloadEngine.setTaskNotifyEnabled(downloadId, notifyEnable);
        }
    }

    @Override
    public Stream getResultHandler(int downloadId) {
        return downloadEngine != null ? downloadEngine.getDownloadThreadPool(downloadId) : null;
    }

    @Override
    public void insertChunk(DownloadChunk chunk) {
        downloadDao.saveChunk(chunk);
    }

    @Override
    public void replaceChunks(int id, List<DownloadChunk> downloadChunks) {
        downloadDao.updateChunks(id, downloadChunks);
    }

    @Override
    public void deleteByNames(List<String> saveNameList) {
        if (downloadEngine == null) return;
        downloadEngine.deleteByNames(saveNameList);
    }

    @Override
    public List<DownloadChunk> getChunks(int downloadId) {
        return downloadDao.getChunks(downloadId);
    }

    @Override
    public void saveChunks(int id, List<DownloadChunk> downloadChunks) {
        downloadDao.saveChunks(id, downloadChunks);
    }

    @Override
    public void updateChunkRange(int id, int chunkIndex, int currentOffset, long contentLength) {
        downloadDao.updateChunkOffsetByHost(id, chunkIndex, currentOffset, contentLength);
    }

    @Override
    public void updateChunkOffset(int id, int chunkIndex, long currentOffset) {
        downloadDao.updateChunkOffset(id, chunkIndex, currentOffset);
    }

    @Override
    public void updateChunkProgress(int id, int chunkIndex, int currentOffset, int lastOffset) {
        downloadDao.updateChunkIndex(id, chunkIndex, currentOffset, lastOffset);
    }

    @Override
    public void saveSetting(ProcessProgressListener message) {
        // Listeners added here are the ones updateStatusCode later walks and notifies.
        DownloadComponentManager.addPendingTask(message);
    }

    @Override
    public NotificationClickHandler getSetting(int downloadId) {
        // Falls back to the manager's default handler both when the engine is null and when the
        // engine has no handler for the id, so callers never get null from here.
        NotificationClickHandler setting = downloadEngine != null ? downloadEngine.getDownloadInfoChunkHandler(downloadId) : null;
        return setting == null ? DownloadComponentManager.getDefaultNotificationClickHandler() : setting;
    }

    @Override
    public void setResumable(int id, boolean isResumable) {
        // Resumable state lives in the DownloadHandlerManager singleton, the same one getStatus
        // reads cached status from.
        DownloadHandlerManager.getInstance().setDownloadState(id, isResumable);
    }

    @Override
    public void removeByNames(List<String> saveNameList) {
        if (downloadEngine == null) return;
        downloadEngine.removeByNames(saveNameList);
    }

    @Override
    public boolean updateInfo(DownloadInfo info) {
        return downloadDao.updateDownloadInfo(info);
    }

    @Override
    public void setNetworkConstraint(boolean success, boolean enableConstraint) {
        // Both arguments are ignored. The only effect is stopping the proxy's foreground state
        // when a proxy exists.
        if (serviceProxy != null) {
            serviceProxy.stopForeground();
        }
    }

    @Override
    public void cancelNotification(int id) {
        // Only writes a debug log line. No notification is actually cancelled.
        DownloaderLogger.debug("cancelNotification " + id);
    }

    @Override
    public void setPaused(int downloadIdKey, boolean isPaused) {
        if (downloadEngine == null) return;
        downloadEngine.setPaused(downloadIdKey, isPaused);
    }

    @Override
    public void insertLog(DownloadTask task) {
        if (serviceProxy != null) {
            serviceProxy.recordLog(task);
        }
    }

    @Override
    public void saveTaskSnapshot(int startType, int startInnerMsgKey, DownloadListener downloadEventSniffer, ListenerType multipleDownloadNotificationListener, boolean isForce) {
        if (downloadEngine == null) return;
        // Adds a listener with the same argument set that updateTaskSnapshot removes.
        downloadEngine.addListener(startType, startInnerMsgKey, downloadEventSniffer, multipleDownloadNotificationListener, isForce);
    }

    @Override
    public boolean containsTask(int downloadId) {
        return downloadEngine != null && downloadEngine.containsTask(downloadId);
    }

    @Override
    public List<DownloadInfo> getInfosByUrl(String url) {
        if (downloadDao != null) {
            // Despite the URL parameter, the lookup goes through the DAO's name-based finder.
            return downloadDao.findInfosByName(url);
        }

        return null;
    }

    @Override
    public void showNotification(int downloadId, Notification notification) {
        if (serviceProxy != null) {
            serviceProxy.showServiceNotification(downloadId, notification);
        }
    }

    @Override
    public List<DownloadInfo> getInfosByTag(String key) {
        return downloadEngine != null ? downloadEngine.getDownloadInfoListByHost(key) : null;
    }

    @Override
    public DownloadInfo getInfo(int downloadId) {
        return downloadEngine != null ? downloadEngine.getDownloadInfo(downloadId) : null;
    }

    @Override
    public boolean isTaskActive(int taskId) {
        return downloadEngine != null && downloadEngine.isTaskActive(taskId);
    }

    @Override
    public boolean isCompleted(int taskId) {
        return downloadEngine != null && downloadEngine.isCompleted(taskId);
    }

    @Override
    public List<DownloadInfo> getInfosByPath(String path) {
        if (downloadDao != null) {
            return downloadDao.findInfosByPath(path);
        }
        return null;
    }

    @Override
    public boolean isPending(int downloadId) {
        // Pending here means the DAO holds chunk records for the id.
        return downloadDao.hasChunkRecords(downloadId);
    }

    @Override
    public int getStatus(int downloadId) {
        return DownloadHandlerManager.getInstance().getCachedStatus(downloadId);
    }

    @Override
    public long getDownloadedBytes(int id) {
        if (downloadDao == null) return 0;

        // Reads the info from the DAO, not from the engine's in-memory copy that getInfo uses.
        DownloadInfo downloadInfo = downloadDao.findInfoByIndex(id);

        if (downloadInfo == null) return 0;

        int chunkCount = downloadInfo.getChunkCount();
        // For multi-chunk downloads the stored chunks are trusted only when their number matches
        // the info. For example, a chunk count of 3 with 3 stored chunks returns their summed
        // bytes, while 2 stored chunks falls through to return 0.
        if (chunkCount > 1) {
            List<DownloadChunk> chunks = downloadDao.getChunks(id);
            if (chunks != null && chunks.size() == chunkCount) {
                return DownloadUtils.sumChunkBytes(chunks);
            }
        } else {
            // A chunk count of 0 or 1 takes this branch and returns the info's own current byte
            // count.
            return downloadInfo.getCurBytes();
        }

        return 0;
    }

    @Override
    public void enqueueTask(int runningPropKey, int startInnerMsgKey, DownloadListener downloadEventSniffer, ListenerType multipleDownloadNotificationListener, boolean enqueueToHead, boolean autoStart) {
        if (downloadEngine == null) return;
        // The enqueueToHead and autoStart flags go to the engine unchanged, together with the
        // listener arguments.
        downloadEngine.putListener(runningPropKey, startInnerMsgKey, downloadEventSniffer, multipleDownloadNotificationListener, enqueueToHead, autoStart);
    }

    @Override
    public int getVersion(int id) {
        if (downloadEngine != null) {
            DownloadInfo info = downloadEngine.getDownloadInfo(id);
            // Returns the info's status value. The result is 0 when the engine or the info is
            // missing.
            if (info == null) return 0; else return info.getStatus();
        }
        return 0;
    }

    @Override
    public void insertEvent(DownloadTask task) {
        if (serviceProxy != null) {
            serviceProxy.recordEvent(task);
        } else if (task != null) {
            // With no proxy, a non-null task is reported as error 1003 instead. The status
            // argument is 0 when the task has no info, and a null task with no proxy is silently
            // dropped.
            TaskReporter.reportError(
                task.getRetryPolicy(),
                task.getDownloadInfo(),
                new BaseException( 1003,"downloadServiceHandler is null"),
                task.getDownloadInfo() != null ? task.getDownloadInfo().getStatus() : 0
            );
        }
    }

}
