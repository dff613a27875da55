/*
 * Hands tasks given to the service proxy to the in-process engine from DownloadComponentManager
 * and tracks the running DownloadHandleService, which attachService sets and release clears,
 * through a weak reference. Notifications are shown by making that service foreground, and
 * stopForeground both leaves the foreground and, when auto-stop is on, stops the service once the
 * engine holds no task ids. The connection, start and refresh hooks do nothing here.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.IDownloadServiceProxy;
import com.ss.android.socialbase.downloader.downloader.IServiceConnectionCallback;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.lang.ref.WeakReference;

/**
 * The download service of this process: tasks handed to it run on the in-process engine, and
 * the Android service, once started, keeps the process in the foreground while they do.
 */
public class PrimaryServiceProxy implements IDownloadServiceProxy<DownloadHandleService> {
    /**
     * Weak, so the proxy does not keep the service alive; it is null before attachService and
     * after release, and getService copies it to a local first so a concurrent release cannot
     * clear it between the null check and get.
     */
    private volatile WeakReference<DownloadHandleService> service;
    /**
     * Read only in stopForeground, to decide whether the service also stops itself.
     */
    private volatile boolean autoStop;
    private volatile int startMode;

    public DownloadHandleService getService() {
        WeakReference<DownloadHandleService> ref = service;
        return ref == null ? null : ref.get();
    }

    @Override
    public void setBinderCallback(IServiceConnectionCallback callback) {
    }

    @Override
    public void setStartMode(int mode) {
        startMode = mode;
    }

    @Override
    public void onServiceStart(Intent intent, int flags, int startId) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void release() {
        service = null;
    }

    @Override
    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    @Override
    public void showServiceNotification(int taskId, Notification notification) {
        // With no attached service or a null notification nothing is shown; the task id also
        // serves as the foreground notification id.
        DownloadHandleService running = getService();
        if (running != null && notification != null) {
            running.startForeground(taskId, notification);
        }
    }

    @Override
    public void cancelNotification(int taskId) {
        // Drops the stored handler and the system notification with the same id.
        DownloadNotificationManager.getInstance().cancel(taskId);
    }

    @Override
    public void recordLog(DownloadTask task) {
        // Logging takes the same path as recordEvent, so it also resumes the task on the engine.
        recordEvent(task);
    }

    /** Starts the task on the engine. */
    @Override
    public void recordEvent(DownloadTask task) {
        AbsDownloadEngine engine = DownloadComponentManager.getDownloadService();
        if (engine != null && task != null) {
            engine.resumeTask(task);
        }
    }

    @Override
    public void attachService(WeakReference<DownloadHandleService> service) {
        this.service = service;
    }

    @Override
    public boolean isRunning() {
        AbsDownloadEngine engine = DownloadComponentManager.getDownloadService();
        // Running means the engine holds at least one task id; without an engine it is false.
        return engine != null && !engine.getAllTaskIds().isEmpty();
    }

    @Override
    public boolean isLoaded() {
        // True only while a service is attached and not yet garbage-collected.
        return getService() != null;
    }

    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    public void stopForeground() {
        DownloadHandleService running = getService();
        if (running != null) {
            running.stopForeground(true);
            // The notification is removed first; stopSelf follows only with autoStop set and no
            // task ids left, so with one task still held the service stays up.
            if (autoStop && !isRunning()) {
                running.stopSelf();
            }
        }
    }

    /** The binder of the service: the AIDL stub over this process's store and its engine. */
    @Override
    public IBinder createBinder(Intent intent) {
        return new AidlDownloadServiceStub(DownloadStoreFactory.getStore(false));
    }
}
