/*
 * Each lifecycle callback is forwarded to the proxy the component manager holds for this process.
 * onCreate sets the application context before attaching, so the proxy can use it from its first
 * call. enqueue restarts a task later by posting to the main thread.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.IDownloadServiceProxy;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.lang.ref.WeakReference;

/** The Android service that hosts downloads; its work is done by the process's service proxy. */
public class DownloadHandleService extends Service implements DownloadService {

    @SuppressWarnings("unchecked")
    private IDownloadServiceProxy<DownloadHandleService> proxy() {
        // The proxy is looked up on every call rather than kept, so the unchecked cast happens
        // each time.
        return DownloadComponentManager.getDownloadNetworkHelper();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadComponentManager.initContext(getApplicationContext());
        // The proxy gets only a weak reference, so it does not keep a destroyed service alive.
        proxy().attachService(new WeakReference<>(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        proxy().onServiceStart(intent, flags, startId);
        // With the switch on, the system does not recreate the service after killing it. Otherwise
        // START_STICKY asks it to restart.
        return DownloadComponentManager.isNotAutoBootServiceSwitchOn() ? START_NOT_STICKY : START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return proxy().createBinder(intent);
    }

    @Override
    public void onDestroy() {
        // The proxy is released before the framework tears the service down.
        proxy().release();
        super.onDestroy();
    }

    /** Restarts the task after the given number of seconds. */
    @Override
    public void enqueue(final DownloadInfo info, int delaySeconds, int reason) {
        // The delay is converted to milliseconds as a long, so 5 seconds becomes 5000 ms and large
        // values do not overflow int.
        new android.os.Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task is resumed by id when the post runs, through the current download
                // service.
                DownloadComponentManager.getDownloadService().resumeTask(info.getId());
            }
        }, delaySeconds * 1000L);
    }
}
