/*
 * Declares the binder contract of the download process's store. It covers starting tasks, querying
 * downloads by URL, tag or id, saving download and chunk records, pausing, resuming and
 * cancelling, keeping listener snapshots and per-task state, and controlling the service's
 * foreground notification. Every method is declared to throw RemoteException, so callers handle it
 * on each call. The nested Stub only registers itself under DESCRIPTOR and returns itself as its
 * binder.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.RemoteDownloadTask;

import java.util.List;

import downloader.aidl.depend.NotificationClickCallback;
import downloader.aidl.depend.ProcessAidlCallback;
import downloader.core.base.engine.impl.depend.RemoteDownloadListener;
import downloader.core.base.engine.impl.depend.RemoteNotifier;
import downloader.core.base.engine.impl.depend.RemoteUriResolver;

/**
 * The download store of the independent download process, as seen over its binder. Listener
 * types travel as ListenerType ordinals. asInterface gives an implementation living in this
 * process and null for any other binder.
 */
public interface DownloadAidlInterface extends IInterface {
    /**
     * The key that both attachInterface and queryLocalInterface use; an implementation registered
     * under any other string is not found by asInterface.
     */
    String DESCRIPTOR = "com.ss.android.socialbase.downloader.downloader.DownloadAidlInterface";

    /** Runs the task, sent as RemoteAdapters.toRemoteTask, on the service's engine. */
    void tryDownload(RemoteDownloadTask task) throws RemoteException;

    List<DownloadInfo> queryInfos(String url) throws RemoteException;

    List<DownloadInfo> querySuccessInfos(String url) throws RemoteException;

    List<DownloadInfo> queryUnfinishedInfos(String url) throws RemoteException;

    List<DownloadInfo> getInfosByUrl(String url) throws RemoteException;

    List<DownloadInfo> getInfosByTag(String tag) throws RemoteException;

    void restoreTasks() throws RemoteException;

    void restoreByKeys(List<String> keys) throws RemoteException;

    void deleteByNames(List<String> names) throws RemoteException;

    void clearData() throws RemoteException;

    DownloadInfo getInfo(int id) throws RemoteException;

    boolean updateInfo(DownloadInfo info) throws RemoteException;

    boolean syncInfo(DownloadInfo info) throws RemoteException;

    List<DownloadChunk> getChunks(int id) throws RemoteException;

    void insertChunk(DownloadChunk chunk) throws RemoteException;

    void saveChunks(int id, List<DownloadChunk> chunks) throws RemoteException;

    void replaceChunks(int id, List<DownloadChunk> chunks) throws RemoteException;

    void deleteChunks(int id) throws RemoteException;

    void updateChunkProgress(int id, int chunkIndex, int hostChunkIndex, int newChunkIndex) throws RemoteException;

    void updateChunkOffset(int id, int chunkIndex, long offset) throws RemoteException;

    void updateChunkRange(int id, int chunkIndex, int hostChunkIndex, long offset) throws RemoteException;

    void cancel(int id) throws RemoteException;

    void resume(int id) throws RemoteException;

    void pause(int id) throws RemoteException;

    boolean canResume(int id) throws RemoteException;

    boolean containsTask(int id) throws RemoteException;

    boolean isCompleted(int id) throws RemoteException;

    boolean isPending(int id) throws RemoteException;

    int getStatus(int id) throws RemoteException;

    int queryState(int id) throws RemoteException;

    long getDownloadedBytes(int id) throws RemoteException;

    void setPaused(int id, boolean paused) throws RemoteException;

    void setResumable(int id, boolean resumable) throws RemoteException;

    void setTaskEnabled(int id, boolean enabled) throws RemoteException;

    void updateStatus(int id, int status) throws RemoteException;

    void updateCurrentBytes(int id, long bytes) throws RemoteException;

    /**
     * The three listener calls share the same leading parameters; enqueueTask adds only the
     * pending flag.
     */
    void saveTaskSnapshot(int id, int listenerId, RemoteDownloadListener listener, int listenerType, boolean onDemand)
            throws RemoteException;

    void updateTaskSnapshot(int id, int listenerId, RemoteDownloadListener listener, int listenerType, boolean onDemand)
            throws RemoteException;

    void enqueueTask(int id, int listenerId, RemoteDownloadListener listener, int listenerType, boolean onDemand,
                     boolean pending) throws RemoteException;

    /**
     * Task state is a RemoteNotifier saved, read, cleared and tested per download id by these four
     * calls.
     */
    void saveTaskState(int id, RemoteNotifier notifier) throws RemoteException;

    RemoteNotifier getTaskState(int id) throws RemoteException;

    void clearTaskState(int id) throws RemoteException;

    boolean hasTaskState(int id) throws RemoteException;

    void saveSetting(ProcessAidlCallback callback) throws RemoteException;

    NotificationClickCallback getSetting(int id) throws RemoteException;

    RemoteUriResolver getResultHandler(int id) throws RemoteException;

    boolean isInitialized() throws RemoteException;

    boolean isServiceForeground() throws RemoteException;

    void stopForeground(boolean removeNotification) throws RemoteException;

    /**
     * The Notification is Parcelable, so it can be passed across the binder with the download id.
     */
    void showNotification(int id, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements DownloadAidlInterface {
        /**
         * Registering under DESCRIPTOR here is what lets queryLocalInterface find this object
         * later.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null without a lookup.
         */
        public static DownloadAidlInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check also gives null for an object registered under DESCRIPTOR that
            // does not implement this interface, where a plain cast would throw.
            return local instanceof DownloadAidlInterface ? (DownloadAidlInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
