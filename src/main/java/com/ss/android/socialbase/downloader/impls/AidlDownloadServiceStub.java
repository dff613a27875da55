/*
 * Each binder method unwraps its arguments and calls one store method with them. Listeners,
 * notifiers, callbacks and resolvers are converted through RemoteAdapters on the way in and on the
 * way out. Plain values and model objects pass through unchanged.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.ss.android.socialbase.downloader.downloader.DownloadAidlInterface;
import com.ss.android.socialbase.downloader.downloader.IDownloadStore;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.RemoteDownloadTask;

import java.util.List;

import downloader.aidl.depend.NotificationClickCallback;
import downloader.aidl.depend.ProcessAidlCallback;
import downloader.core.base.engine.impl.depend.RemoteDownloadListener;
import downloader.core.base.engine.impl.depend.RemoteNotifier;
import downloader.core.base.engine.impl.depend.RemoteUriResolver;
import downloader.core.base.engine.impl.depend.UriResolver;
import downloader.ipc.DownloadUtils;
import downloader.ipc.RemoteAdapters;

/**
 * The binder of the download service: each call runs on the given store of the service's
 * process. Every call is the one AidlDownloadServiceProxy sends for the store method of the same
 * pairing, so for example pause carries resetTask and resume carries deleteTask.
 */
public class AidlDownloadServiceStub extends DownloadAidlInterface.Stub {
    /**
     * The store every call is sent to, fixed at construction.
     */
    private final IDownloadStore store;

    public AidlDownloadServiceStub(IDownloadStore store) {
        this.store = store;
    }

    /**
     * The parcelled task is turned back into the store's task form before it is inserted as an
     * event.
     */
    @Override public void tryDownload(RemoteDownloadTask task) { store.insertEvent(RemoteAdapters.fromRemoteTask(task)); }
    /**
     * The query string goes unchanged to the store's mime, path and key lookups. The result list
     * is returned as the store gives it.
     */
    @Override public List<DownloadInfo> queryInfos(String url) { return store.getInfosByMime(url); }
    @Override public List<DownloadInfo> querySuccessInfos(String url) { return store.getInfosByPath(url); }
    @Override public List<DownloadInfo> queryUnfinishedInfos(String url) { return store.getInfosByKey(url); }
    @Override public List<DownloadInfo> getInfosByUrl(String url) { return store.getInfosByUrl(url); }
    @Override public List<DownloadInfo> getInfosByTag(String tag) { return store.getInfosByTag(tag); }
    /**
     * restoreTasks closes the store's database. restoreByKeys removes entries by the given names.
     */
    @Override public void restoreTasks() { store.closeDatabase(); }
    @Override public void restoreByKeys(List<String> keys) { store.removeByNames(keys); }
    @Override public void deleteByNames(List<String> names) { store.deleteByNames(names); }
    @Override public void clearData() { store.clearAll(); }
    @Override public DownloadInfo getInfo(int id) { return store.getInfo(id); }
    @Override public boolean updateInfo(DownloadInfo info) { return store.updateInfo(info); }
    @Override public boolean syncInfo(DownloadInfo info) { return store.saveInfo(info); }
    @Override public List<DownloadChunk> getChunks(int id) { return store.getChunks(id); }
    @Override public void insertChunk(DownloadChunk chunk) { store.insertChunk(chunk); }
    @Override public void saveChunks(int id, List<DownloadChunk> chunks) { store.saveChunks(id, chunks); }
    @Override public void replaceChunks(int id, List<DownloadChunk> chunks) { store.replaceChunks(id, chunks); }
    @Override public void deleteChunks(int id) { store.deleteChunks(id); }
    /**
     * The three indexes are passed in the same order the store expects: the chunk to change, its
     * host chunk and the new index.
     */
    @Override public void updateChunkProgress(int id, int chunkIndex, int hostChunkIndex, int newChunkIndex) { store.updateChunkProgress(id, chunkIndex, hostChunkIndex, newChunkIndex); }
    @Override public void updateChunkOffset(int id, int chunkIndex, long offset) { store.updateChunkOffset(id, chunkIndex, offset); }
    @Override public void updateChunkRange(int id, int chunkIndex, int hostChunkIndex, long offset) { store.updateChunkRange(id, chunkIndex, hostChunkIndex, offset); }
    @Override public void cancel(int id) { store.removeTask(id); }
    /**
     * The resume, pause and cancel calls map to deleteTask, resetTask and removeTask as listed. A
     * change to the proxy pairing must be matched here.
     */
    @Override public void resume(int id) { store.deleteTask(id); }
    @Override public void pause(int id) { store.resetTask(id); }
    @Override public boolean canResume(int id) { return store.isTaskActive(id); }
    @Override public boolean containsTask(int id) { return store.containsTask(id); }
    @Override public boolean isCompleted(int id) { return store.isCompleted(id); }
    @Override public boolean isPending(int id) { return store.isPending(id); }
    @Override public int getStatus(int id) { return store.getStatus(id); }
    /**
     * The state a caller queries is the store's version number for the task.
     */
    @Override public int queryState(int id) { return store.getVersion(id); }
    @Override public long getDownloadedBytes(int id) { return store.getDownloadedBytes(id); }
    @Override public void setPaused(int id, boolean paused) { store.setPaused(id, paused); }
    @Override public void setResumable(int id, boolean resumable) { store.setResumable(id, resumable); }
    @Override public void setTaskEnabled(int id, boolean enabled) { store.setTaskEnabled(id, enabled); }
    @Override public void updateStatus(int id, int status) { store.updateStatusCode(id, status); }
    @Override public void updateCurrentBytes(int id, long bytes) { store.updateLength(id, bytes); }

    /**
     * The listener type arrives over the binder as an ordinal and is turned back into a thread
     * type. The remote listener is wrapped so the store can call it like a local one.
     */
    @Override
    public void saveTaskSnapshot(int id, int listenerId, RemoteDownloadListener listener, int listenerType, boolean onDemand) {
        store.saveTaskSnapshot(id, listenerId, RemoteAdapters.wrapDownloadListener(listener),
                DownloadUtils.getThreadTypeByOrdinal(listenerType), onDemand);
    }

    @Override
    public void updateTaskSnapshot(int id, int listenerId, RemoteDownloadListener listener, int listenerType, boolean onDemand) {
        store.updateTaskSnapshot(id, listenerId, RemoteAdapters.wrapDownloadListener(listener),
                DownloadUtils.getThreadTypeByOrdinal(listenerType), onDemand);
    }

    /**
     * This is the same conversion as the snapshot calls, with the pending flag passed on.
     */
    @Override
    public void enqueueTask(int id, int listenerId, RemoteDownloadListener listener, int listenerType, boolean onDemand,
                            boolean pending) {
        store.enqueueTask(id, listenerId, RemoteAdapters.wrapDownloadListener(listener),
                DownloadUtils.getThreadTypeByOrdinal(listenerType), onDemand, pending);
    }

    /**
     * Notifiers are converted in both directions. getTaskState wraps whatever the store holds, and
     * clearTaskState and hasTaskState take only the id.
     */
    @Override public void saveTaskState(int id, RemoteNotifier notifier) { store.saveTaskState(id, RemoteAdapters.fromRemoteNotifier(notifier)); }
    @Override public RemoteNotifier getTaskState(int id) { return RemoteAdapters.toRemoteNotifier(store.getTaskState(id)); }
    @Override public void clearTaskState(int id) { store.clearTaskState(id); }
    @Override public boolean hasTaskState(int id) { return store.hasTaskState(id); }
    /**
     * The callback is wrapped for the store. The setting read back is converted into a
     * click-callback filter for the caller.
     */
    @Override public void saveSetting(ProcessAidlCallback callback) { store.saveSetting(RemoteAdapters.wrapProgressCallback(callback)); }
    @Override public NotificationClickCallback getSetting(int id) { return RemoteAdapters.toRemoteFilter(store.getSetting(id)); }

    @Override
    public RemoteUriResolver getResultHandler(int id) {
        // The store returns a plain Object here. Only a UriResolver is passed on. Any other
        // object, or null, reaches toRemoteUriResolver as null.
        Object handler = store.getResultHandler(id);
        return RemoteAdapters.toRemoteUriResolver(handler instanceof UriResolver ? (UriResolver) handler : null);
    }

    /**
     * isInitialized reports whether the store is ready. isServiceForeground reports whether it has
     * running tasks.
     */
    @Override public boolean isInitialized() { return store.isReady(); }
    @Override public boolean isServiceForeground() { return store.hasRunningTasks(); }
    /**
     * stopForeground always passes true as the first argument of setNetworkConstraint, with the
     * caller's flag as the second.
     */
    @Override public void stopForeground(boolean removeNotification) { store.setNetworkConstraint(true, removeNotification); }
    @Override public void showNotification(int id, Notification notification) { store.showNotification(id, notification); }
}
