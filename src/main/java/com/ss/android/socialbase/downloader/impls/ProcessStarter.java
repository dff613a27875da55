/*
 * Holds one shared starter that starts the download service from the application context.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import downloader.ipc.DownloadUtils;

/** Starts the download service of the current process. */
public class ProcessStarter {
    private static final ProcessStarter INSTANCE = new ProcessStarter();

    public static ProcessStarter getInstance(boolean multiProcess) {
        return INSTANCE;
    }

    public void start() {
        // Does nothing until DownloadComponentManager has an application context.
        if (DownloadComponentManager.getAppContext() != null) {
            DownloadUtils.startDownloadService(DownloadComponentManager.getAppContext());
        }
    }
}
