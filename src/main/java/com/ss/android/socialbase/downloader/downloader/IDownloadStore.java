/*
 * Declares the full persistence and task-state contract of the downloader, keyed mostly by an int
 * task id. It covers DownloadInfo records and their DownloadChunk lists, per-task state objects,
 * notifications, listener snapshots and queueing, plus lifecycle checks such as isReady and
 * isLoaded. Implementations own the storage, so callers go through these methods rather than
 * touching rows directly.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.ProcessProgressListener;
import downloader.aidl.depend.Stream;
import downloader.core.base.engine.impl.depend.Notifier;
import sdk.download.core.common.base.constants.ListenerType;

import java.util.List;

public interface IDownloadStore {

    int getVersion(int taskId);

    /**
     * The five getInfosBy lookups each return a list, since one key, path, url, mime type or tag
     * can match several downloads.
     */
    List<DownloadInfo> getInfosByKey(String key);

    List<DownloadInfo> getInfosByPath(String path);

    List<DownloadInfo> getInfosByUrl(String url);

    List<DownloadInfo> getInfosByMime(String mime);

    List<DownloadInfo> getInfosByTag(String tag);

    DownloadInfo getInfo(int taskId);

    /**
     * Unlike the list lookups, findInfo pairs a path with a name and yields a single record.
     */
    DownloadInfo findInfo(String path, String name);

    List<DownloadChunk> getChunks(int taskId);

    void setResumable(int taskId, boolean resumable);

    boolean saveInfo(DownloadInfo info);

    void saveChunks(int taskId, List<DownloadChunk> chunks);

    void saveSetting(ProcessProgressListener setting);

    /**
     * The three chunk updates all address one chunk by task id plus chunk index; they differ only
     * in which position values they carry, and updateChunkProgress takes an int where
     * updateChunkOffset takes a long.
     */
    void updateChunkOffset(int taskId, int chunkIndex, long offset);

    void updateChunkRange(int taskId, int chunkIndex, int start, long offset);

    void updateChunkProgress(int taskId, int chunkIndex, int start, int offset);

    boolean updateInfo(DownloadInfo info);

    void updateLength(int taskId, long contentLength);

    void updateStatusCode(int taskId, int status);

    void closeDatabase();

    void deleteChunks(int taskId);

    /**
     * Bulk removal by name comes in two forms, deleteByNames and removeByNames, alongside the
     * per-task deleteTask and removeTask pair.
     */
    void deleteByNames(List<String> names);

    void removeByNames(List<String> names);

    void deleteTask(int taskId);

    void removeTask(int taskId);

    void clearAll();

    void insertInfo(DownloadInfo info);

    void insertChunk(DownloadChunk chunk);

    void replaceChunks(int taskId, List<DownloadChunk> chunks);

    boolean containsTask(int taskId);

    boolean isReady();

    boolean isLoaded();

    long getDownloadedBytes(int taskId);

    boolean isEmpty();

    int findTaskId(String url, String savePath);

    void compact();

    void showNotification(int taskId, Notification notification);

    void cancelNotification(int taskId);

    /**
     * enqueueTask, updateTaskSnapshot and saveTaskSnapshot share the same priority, listener,
     * ListenerType and autoStart parameters; only enqueueTask adds the extra flag.
     */
    void enqueueTask(int taskId, int priority, DownloadListener listener, ListenerType options, boolean autoStart, boolean flag);

    void setPaused(int taskId, boolean paused);

    void resetTask(int taskId);

    void updateTaskSnapshot(int taskId, int priority, DownloadListener listener, ListenerType options, boolean autoStart);

    void saveTaskSnapshot(int taskId, int priority, DownloadListener listener, ListenerType options, boolean autoStart);

    void insertEvent(DownloadTask task);

    void insertLog(DownloadTask task);

    void clearTaskState(int i);

    /**
     * A Notifier stored here is read back by getTaskState, checked by hasTaskState and dropped by
     * clearTaskState.
     */
    void saveTaskState(int taskId, Notifier status);

    boolean isCompleted(int taskId);

    boolean isPending(int taskId);

    void setTaskEnabled(int taskId, boolean enabled);

    int getStatus(int taskId);

    Notifier getTaskState(int taskId);

    boolean hasTaskState(int i);

    boolean hasRunningTasks();

    boolean isTaskActive(int i);

    NotificationClickHandler getSetting(int taskId);

    Stream getResultHandler(int taskId);

    void setNetworkConstraint(boolean constraint, boolean metered);
}
