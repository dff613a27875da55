/*
 * Declares the contract for a proxy around a DownloadService subclass, held only through the
 * WeakReference passed to attachService. Callers register an IServiceConnectionCallback, forward
 * start intents and binder creation to it, and use it to drive per-task notifications, foreground
 * state, auto-stop and recording of DownloadTask logs and events.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.lang.ref.WeakReference;

public interface IDownloadServiceProxy<T extends DownloadService> {

    void setBinderCallback(IServiceConnectionCallback callback);

    void setStartMode(int mode);

    void onServiceStart(Intent intent, int i, int i2);

    void refresh();

    void release();

    void setAutoStop(boolean autoStop);

    void showServiceNotification(int taskId, Notification notification);

    void cancelNotification(int taskId);

    void recordLog(DownloadTask task);

    void recordEvent(DownloadTask task);

    void attachService(WeakReference<T> service);

    boolean isRunning();

    boolean isLoaded();

    boolean isForeground();

    void stopForeground();

    IBinder createBinder(Intent intent);
}
