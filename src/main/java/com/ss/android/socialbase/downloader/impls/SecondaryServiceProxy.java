package com.ss.android.socialbase.downloader.impls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.downloader.DownloadAidlInterface;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.IServiceConnectionCallback;
import com.ss.android.socialbase.downloader.downloader.IndependentProcessDownloadService;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import downloader.ipc.RemoteAdapters;

/**
 * The service proxy for the independent download process, used outside it. It binds
 * IndependentProcessDownloadService, hands the binder to the connection callback (the
 * AidlDownloadServiceProxy) and sends tasks over it; a task given before the binder is there waits
 * for it. The rest is as the primary one.
 */
public class SecondaryServiceProxy extends PrimaryServiceProxy implements ServiceConnection {
    private final List<DownloadTask> pendingTasks = new ArrayList<>();
    private volatile IServiceConnectionCallback callback;
    private volatile DownloadAidlInterface aidlService;
    private volatile boolean binding;

    @Override
    public void setBinderCallback(IServiceConnectionCallback callback) {
        this.callback = callback;
        bindService();
    }

    /** Sends the task to the download process, or keeps it until the binder is there. */
    @Override
    public void recordEvent(DownloadTask task) {
        DownloadAidlInterface service;
        synchronized (pendingTasks) {
            service = aidlService;
            if (service == null) {
                pendingTasks.add(task);
            }
        }
        if (service == null) {
            bindService();
            return;
        }
        try {
            service.tryDownload(RemoteAdapters.toRemoteTask(task));
        } catch (RemoteException e) {
            e.printStackTrace();
            // Only a dead binder is dropped; the task then waits for the reconnect.
            if (service.asBinder().isBinderAlive()) {
                return;
            }
            synchronized (pendingTasks) {
                if (aidlService == service) {
                    aidlService = null;
                }
            }
            recordEvent(task);
        }
    }

    private void bindService() {
        Context context = DownloadComponentManager.getAppContext();
        if (binding || context == null) {
            return;
        }
        binding = true;
        try {
            Intent intent = new Intent(context, IndependentProcessDownloadService.class);
            try {
                context.startService(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            binding = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        List<DownloadTask> tasks;
        synchronized (pendingTasks) {
            aidlService = DownloadAidlInterface.Stub.asInterface(binder);
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        IServiceConnectionCallback connectionCallback = callback;
        if (connectionCallback != null) {
            connectionCallback.onBinderReady(binder);
        }
        for (DownloadTask task : tasks) {
            recordEvent(task);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        aidlService = null;
        binding = false;
        IServiceConnectionCallback connectionCallback = callback;
        if (connectionCallback != null) {
            connectionCallback.onDisconnected();
        }
    }
}
