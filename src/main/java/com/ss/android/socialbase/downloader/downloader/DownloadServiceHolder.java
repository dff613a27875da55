package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.impls.PrimaryServiceProxy;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

/** The downloader's entry for a host app: sets it up and answers about its tasks. */
public class DownloadServiceHolder {
    private static final DownloadServiceHolder INSTANCE = new DownloadServiceHolder();

    /** Sets up the downloader with the host's config; later calls are ignored. */
    public static void initialize(DownloadConfig config) {
        DownloadComponentManager.initComponents(config);
    }

    public static DownloadServiceHolder getInstance(Context context) {
        DownloadComponentManager.initContext(context);
        return INSTANCE;
    }

    public DownloadInfo getDownloadInfo(int downloadId) {
        return DownloadHandlerManager.getInstance().getDownloadInfo(downloadId);
    }

    /** The running download service, or null while none is started. */
    public DownloadService getService() {
        IDownloadServiceProxy proxy = DownloadComponentManager.getDownloadNetworkHelper();
        return proxy instanceof PrimaryServiceProxy ? ((PrimaryServiceProxy) proxy).getService() : null;
    }

    /** A save directory configured by the host; none is, so the default path is used. */
    public File getDefaultSaveDir() {
        return null;
    }
}
