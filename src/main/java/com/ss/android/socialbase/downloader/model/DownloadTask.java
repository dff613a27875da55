/*
 * Collects download settings into a DownloadInfo.Builder through chained setters. It holds the
 * pluggable collaborators for a download and keeps DownloadListener objects in three int-keyed
 * SparseArrays, one per ListenerType, plus a map holding the latest single-instance listener of
 * each type. start() builds the DownloadInfo, reports the task when the data cache has no entry
 * for its id, installs a one-chunk calculator when a total length was preset, and hands the task
 * to DownloadHandlerManager. The builder is read only in start(), so setters called afterwards do
 * not change the info already built unless start() runs again. mergeFrom and copyFrom carry
 * listeners and collaborators over from another task, and each listener container is guarded by
 * synchronizing on that container itself.
 */
package com.ss.android.socialbase.downloader.model;

import sdk.download.core.common.base.depend.DownloadInterceptor;
import downloader.aidl.depend.DownloadListener;
import lib.download.sdk.core.base.monitor.DownloadMonitor;
import sdk.download.core.base.module.callback.FileSaver;
import sdk.download.core.common.base.depend.NetworkChecker;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.RangeProvider;
import downloader.aidl.depend.ReadyChecker;
import downloader.aidl.depend.Stream;
import sdk.download.core.common.base.listener.DownloadEventListener;
import sdk.download.core.common.base.constants.ListenerType;
import sdk.download.core.base.module.constants.ProgressStep;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.base.module.report.TaskReporter;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.downloader.HttpService;
import com.ss.android.socialbase.downloader.downloader.RetryDelayTimeCalculator;

import downloader.core.base.engine.impl.depend.ActionScheduler;
import downloader.core.base.engine.impl.depend.ErrorHandler;
import downloader.core.base.engine.impl.depend.Notifier;
import downloader.core.base.engine.impl.depend.StringListProvider;
import downloader.core.base.engine.impl.depend.UriResolver;
import com.ss.android.socialbase.downloader.exception.BaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DownloadTask {

    /**
     * Written by both setEventListener and setLegacyEventListener, so whichever of the two is
     * called last decides the value.
     */
    private DownloadEventListener eventListener;
    /**
     * Copied by copyFrom but left untouched by mergeFrom.
     */
    private DownloadEventHandler downloadListener;
    /**
     * start() overwrites this with a one-chunk calculator whenever the expected file length is
     * above zero, discarding any calculator set here earlier.
     */
    private ChunkCountCalculator chunkCountCalculator;

    /**
     * Every collaborator from here to retryDelayCalculator is stored and returned as given, and
     * copyFrom copies each one, nulls included. Within this class only retryPolicy is read, as the
     * first argument when addListenerToRunningTask reports an error.
     */
    private ReadyChecker interceptorChain;
    private NetworkChecker networkChecker;
    private RangeProvider retryPolicy;
    private FileSaver fileSaver;
    private DownloadMonitor downloadMonitor;
    private HttpService httpService;
    private NotificationClickHandler extraInfoProvider;
    private Stream speedCalculator;
    private Notifier notifier;
    private ErrorHandler errorHandler;
    private StringListProvider stringListProvider;
    private ActionScheduler actionScheduler;
    private UriResolver uriResolver;
    private RetryDelayTimeCalculator retryDelayCalculator;

    /**
     * Holds one listener per ListenerType, the most recent one registered for that type.
     * Registering another listener of the same type replaces it here, while the per-type
     * SparseArray keeps both.
     */
    private final Map<ListenerType, DownloadListener> taskListeners = new ConcurrentHashMap<>();
    /**
     * Maps a listener id to the type it was registered under. Add*WithId always records here, and
     * putListener records here only when singleInstance is true. removeListener uses this mapping
     * on removal by id to find which taskListeners entry to clear.
     */
    private final SparseArray<ListenerType> listenerTaskKeys = new SparseArray<>();

    /**
     * Written only through setRunning and returned by isCanceled.
     */
    private boolean running = false;
    /**
     * Interceptors kept in insertion order with no duplicates by equals. It is guarded by
     * synchronizing on the list itself, which getListeners also exposes.
     */
    private final List<DownloadInterceptor> listeners = new ArrayList<>();
    /**
     * Accumulates every builder-backed setting. It is turned into a DownloadInfo only inside
     * start().
     */
    private DownloadInfo.Builder infoBuilder = new DownloadInfo.Builder();
    /**
     * Keys are caller-supplied ids, or the listener's hashCode for the add*Listener variants. Each
     * of the three arrays serves as its own lock.
     */
    private final SparseArray<DownloadListener> mainListeners = new SparseArray<>();
    private final SparseArray<DownloadListener> subListeners = new SparseArray<>();
    private final SparseArray<DownloadListener> notificationListeners = new SparseArray<>();
    /**
     * Null until start() runs, unless the DownloadInfo constructor was used. While it is null,
     * getTaskId returns 0 and isDownloading returns false.
     */
    private DownloadInfo info;

    /**
     * Puts every entry of from into to, overwriting values at equal keys and keeping null values.
     * It does nothing if either argument is null. Callers hold the lock on to but not on from.
     */
    private void copySparseArray(SparseArray<DownloadListener> from, SparseArray<DownloadListener> to) {
        if (from == null || to == null) {
            return;
        }
        int count = from.size();
        for (int i = 0; i < count; i++) {
            int key = from.keyAt(i);
            DownloadListener listener = from.get(key);
            to.put(key, listener);
        }
    }

    /**
     * Asks DownloadHandlerManager to dispatch the current download action to each non-null
     * listener of the given type, passing this task's id and false. Only MAIN and SUB are passed
     * in by this class.
     */
    private void notifyTaskListeners(ListenerType type) {
        SparseArray<DownloadListener> listeners = getListenersFor(type);
        // Holding the array's lock for the whole loop keeps the add, put and remove methods from
        // changing the array while it is being walked.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                DownloadListener listener = listeners.get(listeners.keyAt(i));
                if (listener != null) {
                    DownloadHandlerManager.getInstance()
                            .notifyDownloadAction(this.getTaskId(), listener, type, false);
                }
            }
        }
    }

    /**
     * Clears target, then copies only the non-null entries of source. For example, source {5:a,
     * 9:null} leaves target as {5:a}. The caller must hold target's lock.
     */
    private void replaceSparseArray(SparseArray<DownloadListener> target, SparseArray<DownloadListener> source) {
        target.clear();
        for (int i = 0; i < source.size(); i++) {
            int key = source.keyAt(i);
            DownloadListener listener = source.get(key);
            if (listener != null) {
                target.put(key, listener);
            }
        }
    }

    /**
     * Removes from target every key present in keysToRemove, whatever the values are. It does
     * nothing if either argument is null.
     */
    private void removeSparseArrayKeys(SparseArray<DownloadListener> target, SparseArray<DownloadListener> keysToRemove) {
        if (target == null || keysToRemove == null) {
            return;
        }
        int count = keysToRemove.size();
        for (int i = 0; i < count; i++) {
            int key = keysToRemove.keyAt(i);
            target.remove(key);
        }
    }

    // A preset file length means the download runs in a single chunk.
    private void applyDefaultChunkCalculator() {
        // The length comes from setTotalBytes. Zero or a negative value keeps whatever calculator
        // is already set. For example, setTotalBytes(1048576) installs a calculator that answers 1
        // for any length.
        if (this.info.getExpectFileLength() > 0L) {
            setChunkCountCalculator(new ChunkCountCalculator() {
                @Override
                public int calculateChunkCount(long totalLength) {
                    return 1;
                }
            });
        }
    }

    /**
     * Feeds the backUpUrls list, which is separate from the array set by setHosts.
     */
    public DownloadTask setBackupUrls(List<String> backupUrls) {
        infoBuilder.backUpUrls(backupUrls);
        return this;
    }

    /**
     * Null is ignored, and an interceptor already present by equals is not added again. Re-adding
     * one therefore keeps its original position as seen by getListenerAt.
     */
    public DownloadTask addListener(DownloadInterceptor listener) {
        synchronized (listeners) {
            if (listener != null) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
        return this;
    }

    /**
     * Registers under the given id, replacing any listener already stored at that id. With
     * singleInstance, it also becomes the type's latest listener in taskListeners and its id is
     * recorded for removal by id. For a type with no array, singleInstance still records it in
     * taskListeners before returning.
     */
    public void putListener(int id, DownloadListener listener, ListenerType enqueueType, boolean singleInstance) {
        SparseArray<DownloadListener> listeners;
        if (listener == null) return;
        if (singleInstance && taskListeners != null) {
            taskListeners.put(enqueueType, listener);
            synchronized (listenerTaskKeys) {
                listenerTaskKeys.put(id, enqueueType);
            }
        }
        // getListenersFor returns null for any type other than MAIN, SUB or NOTIFICATION, and such
        // listeners are not stored in an array.
        if ((listeners = getListenersFor(enqueueType)) == null) return;
        synchronized (listeners) {
            listeners.put(id, listener);
        }
    }

    /**
     * Dispatches the current action to all MAIN and SUB listeners, but not NOTIFICATION listeners.
     * It then reports a BaseException with code 1003 through TaskReporter, passing retryPolicy,
     * the current info and 0.
     */
    public void addListenerToRunningTask() {
        DownloaderLogger.debug("DownloadTask", "same task just tryDownloading, so add listener in last task instead of tryDownload");
        notifyTaskListeners(ListenerType.MAIN);
        notifyTaskListeners(ListenerType.SUB);
        TaskReporter.reportError(this.retryPolicy, this.info,
                new BaseException(1003,
                        "has another same task, add Listener to old task"), 0);
    }

    public DownloadTask setAutoResume(boolean autoResume) {
        infoBuilder.autoResume(autoResume);
        return this;
    }

    public DownloadTask setOnlyWifi(boolean onlyWifi) {
        infoBuilder.onlyWifi(onlyWifi);
        return this;
    }

    public DownloadTask setRetryCount(int retryCount) {
        infoBuilder.retryCount(retryCount);
        return this;
    }

    /**
     * False before info exists; otherwise it defers to the info's downloading status.
     */
    public boolean isDownloading() {
        DownloadInfo downloadInfo = this.info;
        return downloadInfo != null && downloadInfo.isDownloadingStatus();
    }

    public DownloadTask setDownloadListener(DownloadEventHandler listener) {
        this.downloadListener = listener;
        return this;
    }

    public DownloadTask setChunkCountCalculator(ChunkCountCalculator calculator) {
        this.chunkCountCalculator = calculator;
        return this;
    }

    /**
     * Takes a backup task's taskListeners only for types this task has no entry for, so existing
     * latest listeners win. In each listener array, backup entries replace same-id entries and
     * other entries stay. For example, this main {1:a, 2:b} merged with backup {2:c, 3:d} gives
     * {1:a, 2:c, 3:d}. Interceptors, collaborators, listenerTaskKeys and info are left as they
     * are.
     */
    public void mergeFrom(DownloadTask backupTask) {
        for (Map.Entry<ListenerType, DownloadListener> backupTaskListener : backupTask.taskListeners.entrySet()) {
            if (backupTaskListener != null && !this.taskListeners.containsKey(backupTaskListener.getKey())) {
                this.taskListeners.put(backupTaskListener.getKey(), backupTaskListener.getValue());
            }
        }
        try {
            // An empty backup array is skipped, leaving this task's array untouched.
            if (backupTask.mainListeners.size() != 0) {
                synchronized (mainListeners) {
                    // Clears the backup's ids before copying, so every shared id ends up holding
                    // the backup's value.
                    removeSparseArrayKeys(this.mainListeners, backupTask.mainListeners);
                    copySparseArray(backupTask.mainListeners, this.mainListeners);
                }
            }
            if (backupTask.subListeners.size() != 0) {
                synchronized (subListeners) {
                    removeSparseArrayKeys(this.subListeners, backupTask.subListeners);
                    copySparseArray(backupTask.subListeners, this.subListeners);
                }
            }
            if (backupTask.notificationListeners.size() != 0) {
                synchronized (notificationListeners) {
                    removeSparseArrayKeys(this.notificationListeners, backupTask.notificationListeners);
                    copySparseArray(backupTask.notificationListeners, this.notificationListeners);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Unlike mergeFrom, this replaces state wholesale. Listener maps and arrays are cleared and
     * refilled from the backup, and every collaborator is overwritten, including with null. Ids
     * present only in this task are lost. info, infoBuilder, running and listenerTaskKeys are not
     * copied.
     */
    public void copyFrom(DownloadTask backupTask) {
        this.downloadListener = backupTask.downloadListener;
        this.chunkCountCalculator = backupTask.chunkCountCalculator;
        this.taskListeners.clear();
        this.taskListeners.putAll(backupTask.taskListeners);
        synchronized (mainListeners) {
            this.mainListeners.clear();
            copySparseArray(backupTask.mainListeners, this.mainListeners);
        }
        synchronized (subListeners) {
            this.subListeners.clear();
            copySparseArray(backupTask.subListeners, this.subListeners);
        }
        synchronized (notificationListeners) {
            this.notificationListeners.clear();
            copySparseArray(backupTask.notificationListeners, this.notificationListeners);
        }
        this.eventListener = backupTask.eventListener;
        this.interceptorChain = backupTask.interceptorChain;
        this.networkChecker = backupTask.networkChecker;
        this.retryPolicy = backupTask.retryPolicy;
        this.fileSaver = backupTask.fileSaver;
        this.downloadMonitor = backupTask.downloadMonitor;
        this.httpService = backupTask.httpService;
        this.extraInfoProvider = backupTask.extraInfoProvider;
        this.speedCalculator = backupTask.speedCalculator;
        this.notifier = backupTask.notifier;
        this.errorHandler = backupTask.errorHandler;
        this.stringListProvider = backupTask.stringListProvider;
        this.actionScheduler = backupTask.actionScheduler;
        this.uriResolver = backupTask.uriResolver;
        this.retryDelayCalculator = backupTask.retryDelayCalculator;
        // Locks only this task's interceptor list while bulk-copying the backup's list.
        synchronized (listeners) {
            this.listeners.clear();
            this.listeners.addAll(backupTask.listeners);
        }
    }

    public DownloadTask setSupportResume(boolean supportResume) {
        infoBuilder.resumeSupported(supportResume);
        return this;
    }

    public DownloadTask setDownloadMonitor(DownloadMonitor monitor) {
        this.downloadMonitor = monitor;
        return this;
    }

    public DownloadTask setNetworkChecker(NetworkChecker checker) {
        this.networkChecker = checker;
        return this;
    }

    /**
     * Builds a fresh DownloadInfo from the builder on every call, so settings changed since a
     * previous call are included. The calculator step must follow the build because it reads the
     * built info. It also runs before startDownload, so the handler sees the final calculator.
     * Returns the new info's id.
     */
    public int start() {
        this.info = infoBuilder.build();
        // The task is reported only when the data cache holds no info for this id.
        if (DownloadComponentManager.getDownloadDataCache().findInfoByIndex(this.info.getId()) == null) {
            TaskReporter.reportTask(this, null, 0);
        }
        applyDefaultChunkCalculator();
        DownloadHandlerManager.getInstance().startDownload(this);
        DownloadInfo downloadInfo = this.info;
        return downloadInfo == null ? 0 : downloadInfo.getId();
    }

    public DownloadTask setNeedDeleteOnFail(boolean needDeleteOnFail) {
        infoBuilder.needDeleteOnFail(needDeleteOnFail);
        return this;
    }

    public DownloadTask setMinProgressStep(ProgressStep step) {
        infoBuilder.minProgressStep(step);
        return this;
    }

    public DownloadTask setExtraJson(JSONObject json) {
        infoBuilder.downloadSetting(json);
        return this;
    }

    public DownloadTask setRetryDelay(int retryDelay) {
        infoBuilder.retryDelay(retryDelay);
        return this;
    }

    public DownloadTask setChunkSize(long chunkSize) {
        infoBuilder.sliceSize((int) chunkSize);
        return this;
    }

    public DownloadTask setHeaders(List<KeyValuePair> headers) {
        infoBuilder.chunkList(headers);
        return this;
    }

    public DownloadTask setUrl(String url) {
        infoBuilder.url(url);
        return this;
    }

    public DownloadTask setSavePath(String savePath) {
        infoBuilder.savePath(savePath);
        return this;
    }

    public DownloadTask setRangeIndexes(int[] rangeIndexes) {
        infoBuilder.rangeIndexes(rangeIndexes);
        return this;
    }

    public DownloadTask setFileSaver(FileSaver saver) {
        this.fileSaver = saver;
        return this;
    }

    public DownloadTask setSpeedCalculator(Stream calculator) {
        this.speedCalculator = calculator;
        return this;
    }

    public DownloadTask setIgnoreDiskSpace(boolean ignoreSpace) {
        infoBuilder.ignoreDiskSpace(ignoreSpace);
        return this;
    }

    /**
     * Returns the handler set by setDownloadListener or copied by copyFrom.
     */
    public DownloadEventHandler getDownloadListener() {
        return downloadListener;
    }

    public Stream getSpeedCalculator() {
        return speedCalculator;
    }

    /**
     * Index follows insertion order. An index at or past the end yields null, while a negative
     * index throws from ArrayList.get.
     */
    public DownloadInterceptor getListenerAt(int index) {
        synchronized (listeners) {
            return index < listeners.size() ? listeners.get(index) : null;
        }
    }

    public ChunkCountCalculator getChunkCountCalculator() {
        return chunkCountCalculator;
    }

    public NetworkChecker getNetworkChecker() {
        return networkChecker;
    }

    public DownloadMonitor getDownloadMonitor() {
        return downloadMonitor;
    }

    /**
     * Returns the internal list itself, so changes made through it affect this task. addListener
     * and getListenerAt synchronize on this same object.
     */
    @NonNull
    public List<DownloadInterceptor> getListeners() {
        return listeners;
    }

    /**
     * 0 until info exists.
     */
    public int getTaskId() {
        return info == null ? 0 : info.getId();
    }

    /**
     * index is a position, not a listener id. SparseArray keeps keys in ascending order, so ids
     * {7:a, 3:b} give b at index 0 and a at index 1. Returns null for a negative index, an index
     * past the end, or an unsupported type.
     */
    public DownloadListener getBoundListener(ListenerType enqueueType, int index) {
        SparseArray<DownloadListener> sparseArray = getListenersFor(enqueueType);
        if (sparseArray == null || index < 0) {
            return null;
        }
        synchronized (sparseArray) {
            if (index < sparseArray.size()) {
                int key = sparseArray.keyAt(index);
                return sparseArray.get(key);
            }
        }
        return null;
    }

    public DownloadInfo getDownloadInfo() {
        return this.info;
    }

    /**
     * 0 for types without an array.
     */
    public int getListenerCount(ListenerType type) {
        SparseArray<DownloadListener> listeners = getListenersFor(type);
        if (listeners == null) {
            return 0;
        }
        synchronized (listeners) {
            return listeners.size();
        }
    }

    /**
     * Returns the live internal array, which callers should lock on as the methods here do. It
     * returns null for any other type, including null.
     */
    public SparseArray<DownloadListener> getListenersFor(ListenerType enqueueType) {
        if (enqueueType == ListenerType.MAIN) {
            return this.mainListeners;
        }
        if (enqueueType == ListenerType.SUB) {
            return this.subListeners;
        }
        if (enqueueType == ListenerType.NOTIFICATION) {
            return this.notificationListeners;
        }
        return null;
    }

    public NotificationClickHandler getExtraInfoProvider() {
        return this.extraInfoProvider;
    }

    public ReadyChecker getInterceptorChain() {
        return this.interceptorChain;
    }

    public FileSaver getFileSaver() {
        return this.fileSaver;
    }

    public RangeProvider getRetryPolicy() {
        return this.retryPolicy;
    }

    public DownloadEventListener getEventListener() {
        return this.eventListener;
    }

    /**
     * The latest single-instance listener registered for the type, or null.
     */
    public DownloadListener getTaskListener(ListenerType enqueueType) {
        return taskListeners.get(enqueueType);
    }

    /**
     * Inverted into needNotify, so setSilent(true) stores needNotify false.
     */
    public DownloadTask setSilent(boolean isSilent) {
        infoBuilder.needNotify(!isSilent);
        return this;
    }

    public DownloadTask setUserAgent(String userAgent) {
        infoBuilder.userAgent(userAgent);
        return this;
    }

    public DownloadTask setEnableNotify(boolean enableNotify) {
        infoBuilder.notificationEnabled(enableNotify);
        return this;
    }

    public DownloadTask setInterceptorChain(ReadyChecker checker) {
        interceptorChain = checker;
        return this;
    }

    /**
     * Returns the value last passed to setRunning, which is false until that is called.
     */
    public boolean isCanceled() {
        return running;
    }

    public DownloadTask setNeedDeleteLocal(boolean needDeleteLocal) {
        infoBuilder.needDeleteLocal(needDeleteLocal);
        return this;
    }

    /**
     * Keys the listener by its hashCode. Two listeners with equal hash codes share an id, so the
     * later one replaces the earlier in the array.
     */
    public DownloadTask addMainListener(DownloadListener listener) {
        return this.addMainListenerWithId(listener == null ? 0 : listener.hashCode(), listener);
    }

    /**
     * Null is ignored. Otherwise the listener replaces any entry at this id, always becomes the
     * MAIN entry in taskListeners, and has its id recorded for removal by id.
     */
    public DownloadTask addMainListenerWithId(int id, DownloadListener listener) {
        if (listener == null) {
            return this;
        }
        synchronized (mainListeners) {
            mainListeners.put(id, listener);
        }
        taskListeners.put(ListenerType.MAIN, listener);
        synchronized (listenerTaskKeys) {
            listenerTaskKeys.put(id, ListenerType.MAIN);
        }
        return this;
    }

    public DownloadTask setRetryTimes(int maxRetryTimes) {
        infoBuilder.backUpUrlRetryCount(maxRetryTimes);
        return this;
    }

    public DownloadTask setFilename(String filename) {
        infoBuilder.name(filename);
        return this;
    }

    public DownloadTask setMaxProgressDelay(int maxProgressDelay) {
        infoBuilder.maxProgressDelay(maxProgressDelay);
        return this;
    }

    public DownloadTask setMd5(String md5) {
        infoBuilder.md5(md5);
        return this;
    }

    public DownloadTask setPriorityLevel(int priorityLevel) {
        infoBuilder.priorityLevel(priorityLevel);
        return this;
    }

    public void setEventListener(DownloadEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Works in two modes. With remove true, the id is ignored: the type's taskListeners entry,
     * when present, is dropped and that stored listener, rather than the argument, is taken out of
     * the array. With remove false, the entry at id is removed. If that id was recorded, the
     * recorded type's taskListeners entry is cleared too, whichever listener it currently holds.
     */
    public void removeListener(int id, DownloadListener listener, ListenerType enqueueType, boolean remove) {
        SparseArray<DownloadListener> sparseArray = getListenersFor(enqueueType);
        if (sparseArray == null) {
            // For a type with no array, only the taskListeners entry can be removed, and only in
            // remove mode.
            if (remove && taskListeners.containsKey(enqueueType)) {
                taskListeners.remove(enqueueType);
            }
            return;
        }
        synchronized (sparseArray) {
            if (remove) {
                if (taskListeners.containsKey(enqueueType)) {
                    listener = taskListeners.get(enqueueType);
                    taskListeners.remove(enqueueType);
                }
                if (listener != null) {
                    // SparseArray.indexOfValue compares by reference, so only the same listener
                    // object is found, and only its first occurrence is removed.
                    int index = sparseArray.indexOfValue(listener);
                    if (index >= 0 && index < sparseArray.size()) {
                        sparseArray.removeAt(index);
                    }
                }
            } else {
                // Removing an absent id does nothing.
                sparseArray.remove(id);
                synchronized (listenerTaskKeys) {
                    ListenerType type = listenerTaskKeys.get(id);
                    // The id mapping is dropped only together with an existing taskListeners
                    // entry; otherwise it stays.
                    if (type != null && taskListeners.containsKey(type)) {
                        taskListeners.remove(type);
                        listenerTaskKeys.remove(id);
                    }
                }
            }
        }
    }

    public DownloadTask setExtraIndexes(int[] extraIndexes) {
        infoBuilder.extraMonitorStatus(extraIndexes);
        return this;
    }

    public DownloadTask setExtension(String extension) {
        infoBuilder.extension(extension);
        return this;
    }

    public DownloadTask setEtag(String etag) {
        infoBuilder.etag(etag);
        return this;
    }

    public DownloadTask setBufferSize(int bufferSize) {
        infoBuilder.bufferSize(bufferSize);
        return this;
    }

    public DownloadTask setHttpService(HttpService httpService) {
        this.httpService = httpService;
        return this;
    }

    public DownloadTask setCookie(String cookie) {
        infoBuilder.cookie(cookie);
        return this;
    }

    /**
     * Replaces the whole array of the given type with the non-null entries of listeners. It does
     * nothing for null input or an unsupported type, and leaves taskListeners and listenerTaskKeys
     * unchanged. Throwables are printed and swallowed.
     */
    public void replaceListeners(SparseArray<DownloadListener> listeners, ListenerType enqueueType) {
        if (listeners == null) {
            return;
        }
        try {
            if (enqueueType == ListenerType.MAIN) {
                synchronized (mainListeners) {
                    replaceSparseArray(this.mainListeners, listeners);
                }
            } else if (enqueueType == ListenerType.SUB) {
                synchronized (subListeners) {
                    replaceSparseArray(this.subListeners, listeners);
                }
            } else if (enqueueType == ListenerType.NOTIFICATION) {
                synchronized (notificationListeners) {
                    replaceSparseArray(this.notificationListeners, listeners);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public DownloadTask setReferer(String referer) {
        infoBuilder.referer(referer);
        return this;
    }

    /**
     * Same as addMainListenerWithId, but for the SUB array and the SUB taskListeners entry.
     */
    public DownloadTask addSubListenerWithId(int id, DownloadListener listener) {
        if (listener == null) {
            return this;
        }
        synchronized (subListeners) {
            subListeners.put(id, listener);
        }
        taskListeners.put(ListenerType.SUB, listener);
        synchronized (listenerTaskKeys) {
            listenerTaskKeys.put(id, ListenerType.SUB);
        }
        return this;
    }

    public DownloadTask setOverwrite(boolean overwrite) {
        infoBuilder.force(overwrite);
        return this;
    }

    public DownloadTask setMimeType(String mimeType) {
        infoBuilder.mimeType(mimeType);
        return this;
    }

    public DownloadTask setOrigin(String origin) {
        infoBuilder.origin(origin);
        return this;
    }

    /**
     * Skips a null or empty list. Each element goes through addListener, so null elements and
     * duplicates are dropped.
     */
    public DownloadTask addListeners(List<DownloadInterceptor> listeners) {
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadInterceptor listener : listeners) {
                addListener(listener);
            }
        }
        return this;
    }

    /**
     * Keys the listener by its hashCode, as addMainListener does.
     */
    public DownloadTask addSubListener(DownloadListener downloadListener) {
        return this.addSubListenerWithId(downloadListener == null ? 0 : downloadListener.hashCode(), downloadListener);
    }

    public DownloadTask setResumable(boolean resumable) {
        infoBuilder.reusable(resumable);
        return this;
    }

    /**
     * Sets the expected length that start() checks when deciding whether to force one chunk.
     */
    public DownloadTask setTotalBytes(long totalBytes) {
        infoBuilder.expectFileLength(totalBytes);
        return this;
    }

    /**
     * Feeds the backUpUrlArray builder field, which is separate from setBackupUrls.
     */
    public DownloadTask setHosts(String[] hosts) {
        infoBuilder.backUpUrlArray(hosts);
        return this;
    }

    public HttpService getHttpService() {
        return httpService;
    }

    public DownloadTask setTempName(String tempName) {
        infoBuilder.tempName(tempName);
        return this;
    }

    public DownloadTask setCheckSize(boolean check) {
        infoBuilder.checkSize(check);
        return this;
    }

    public DownloadTask setNeedRangeHeader(boolean needRangeHeader) {
        infoBuilder.needRangeHeader(needRangeHeader);
        return this;
    }

    public DownloadTask setNeedEtag(boolean needEtag) {
        infoBuilder.needEtag(needEtag);
        return this;
    }

    public DownloadTask setAllowParallel(boolean allowParallel) {
        infoBuilder.allowSegmentConcurrent(allowParallel);
        return this;
    }

    public DownloadTask setRecursive(boolean recursive) {
        infoBuilder.recursive(recursive);
        return this;
    }

    public DownloadTask setForceRetry(boolean forceRetry) {
        infoBuilder.forceRetry(forceRetry);
        return this;
    }

    public DownloadTask setSupportHttp2(boolean supportHttp2) {
        infoBuilder.supportHttp2(supportHttp2);
        return this;
    }

    /**
     * Registers into the NOTIFICATION array and taskListeners entry, keyed by the listener's
     * hashCode.
     */
    public DownloadTask addMonitorListener(DownloadListener listener) {
        return addNotificationListenerWithId(listener == null ? 0 : listener.hashCode(), listener);
    }

    public DownloadTask setExtraInfoProvider(NotificationClickHandler extraInfoProvider) {
        this.extraInfoProvider = extraInfoProvider;
        return this;
    }

    /**
     * Sets the same field as setEventListener, but returns this for chaining.
     */
    public DownloadTask setLegacyEventListener(DownloadEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public DownloadTask setRetryPolicy(RangeProvider policy) {
        this.retryPolicy = policy;
        return this;
    }

    public DownloadTask setNeedLog(boolean needLog) {
        infoBuilder.needSdkMonitor(needLog);
        return this;
    }

    public DownloadTask setNoSpaceCheck(boolean skipSpaceCheck) {
        infoBuilder.noSpaceCheck(skipSpaceCheck);
        return this;
    }

    public DownloadTask setDisableSsl(boolean disableSsl) {
        infoBuilder.disableSsl(disableSsl);
        return this;
    }

    public DownloadTask setSkipSize(boolean skipSize) {
        infoBuilder.skipSize(skipSize);
        return this;
    }

    /**
     * Same as addMainListenerWithId, but for the NOTIFICATION array and its taskListeners entry.
     */
    public DownloadTask addNotificationListenerWithId(int id, DownloadListener listener) {
        if (listener == null) {
            return this;
        }
        synchronized (notificationListeners) {
            notificationListeners.put(id, listener);
        }
        taskListeners.put(ListenerType.NOTIFICATION, listener);
        synchronized (listenerTaskKeys) {
            listenerTaskKeys.put(id, ListenerType.NOTIFICATION);
        }
        return this;
    }

    /**
     * Stored as the builder's title.
     */
    public DownloadTask setCustomName(String customName) {
        infoBuilder.title(customName);
        return this;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public DownloadTask setNotifier(Notifier notifier) {
        this.notifier = notifier;
        return this;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public DownloadTask setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public StringListProvider getStringListProvider() {
        return stringListProvider;
    }

    public DownloadTask setStringListProvider(StringListProvider provider) {
        this.stringListProvider = provider;
        return this;
    }

    public ActionScheduler getActionScheduler() {
        return actionScheduler;
    }

    public DownloadTask setActionScheduler(ActionScheduler scheduler) {
        this.actionScheduler = scheduler;
        return this;
    }

    public UriResolver getUriResolver() {
        return uriResolver;
    }

    public DownloadTask setUriResolver(UriResolver uriResolver) {
        this.uriResolver = uriResolver;
        return this;
    }

    public RetryDelayTimeCalculator getRetryDelayCalculator() {
        return retryDelayCalculator;
    }

    public DownloadTask setRetryDelayCalculator(RetryDelayTimeCalculator calculator) {
        this.retryDelayCalculator = calculator;
        return this;
    }

    /**
     * Makes info available at once, so getTaskId and isDownloading work before start(). A later
     * start() replaces this info with one built from infoBuilder.
     */
    public DownloadTask(DownloadInfo info) {
        this();
        this.info = info;
    }

    /**
     * Leaves info null until start() builds it.
     */
    public DownloadTask() {
    }
}
