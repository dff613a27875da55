/*
 * On a connectivity broadcast with the network up, collects the distinct hosts of the downloads in
 * the default cache's memory map and asks the engine to restart tasks for them. It returns early
 * when the data cache is not a DefaultDownloadCache or no engine is available.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.impls.AbsDownloadEngine;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadCache;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

import downloader.ipc.DownloadUtils;

/**
 * When the network comes back, restarts the tasks that failed, for every host the downloader
 * knows a task of.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadUtils.isNetworkConnected(context)) {
            return;
        }
        DownloadDao dao = DownloadComponentManager.getDownloadDataCache();
        AbsDownloadEngine engine = DownloadComponentManager.getDownloadService();
        if (!(dao instanceof DefaultDownloadCache) || engine == null) {
            return;
        }
        List<String> hosts = new ArrayList<>();
        SparseArray<DownloadInfo> infos = ((DefaultDownloadCache) dao).getMemoryCache().getDownloadInfoMap();
        // The shared map is locked only while it is read; the engine call runs after the lock is
        // released.
        synchronized (infos) {
            for (int i = 0; i < infos.size(); i++) {
                String host = infos.valueAt(i).getHost();
                // Null hosts are skipped and duplicates are not added, e.g. three tasks on two
                // hosts give a list of two.
                if (host != null && !hosts.contains(host)) {
                    hosts.add(host);
                }
            }
        }
        engine.restartLastedTask(hosts);
    }
}
