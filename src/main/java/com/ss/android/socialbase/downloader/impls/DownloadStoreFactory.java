package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.IDownloadStore;

/**
 * Gives the store that serves download calls. getStore(true) asks for the independent process's
 * store; outside independent-process mode both answers are the one in-process dispatcher.
 */
public class DownloadStoreFactory {
    private static volatile IDownloadStore localStore;

    public static IDownloadStore getStore(boolean independentProcess) {
        if (localStore == null) {
            synchronized (DownloadStoreFactory.class) {
                if (localStore == null) {
                    localStore = new DownloadServiceDispatcher();
                }
            }
        }
        return localStore;
    }
}
