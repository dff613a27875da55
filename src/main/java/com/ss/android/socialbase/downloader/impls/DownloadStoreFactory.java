package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.IDownloadStore;

import downloader.ipc.DownloadUtils;

/**
 * Gives the store that serves download calls. getStore(true) asks for the independent process's
 * store: in independent-process mode, outside the ":downloader" process, that is the AIDL proxy.
 * Otherwise both answers are the one in-process dispatcher.
 */
public class DownloadStoreFactory {
    private static volatile IDownloadStore localStore;
    private static volatile IDownloadStore independentStore;

    public static IDownloadStore getStore(boolean independentProcess) {
        if (independentProcess && DownloadUtils.useRemoteStore()) {
            if (independentStore == null) {
                synchronized (DownloadStoreFactory.class) {
                    if (independentStore == null) {
                        independentStore = new AidlDownloadServiceProxy();
                    }
                }
            }
            return independentStore;
        }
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
