package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.impls.PrimaryServiceProxy;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

import downloader.aidl.depend.DownloadListener;
import downloader.core.base.engine.impl.depend.Notifier;
import sdk.download.core.common.base.constants.ListenerType;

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

    // What the app-download side asks of the downloader.
    public DownloadInfo getDownloadInfoByUrl(String url, String savePath) {
        return DownloadHandlerManager.getInstance().findDownloadInfo(url, savePath);
    }

    /** Whether the downloader keeps a record of the download. */
    public boolean hasDownloadRecord(int downloadId) {
        return DownloadComponentManager.getDownloadDataCache().findInfoByIndex(downloadId) != null;
    }

    /** A finished download whose file is gone. */
    public boolean isFileDeleted(DownloadInfo info) {
        return info != null && info.getStatus() == -3 && !new File(info.getSavePath(), info.getName()).exists();
    }

    /** Stops the download and drops its data; deleteFile also deletes its file. */
    public void cancel(int downloadId, boolean deleteFile) {
        DownloadComponentManager.getDownloadService().cancel(downloadId, deleteFile);
    }

    /** Drops the download's data and file. */
    public void deleteDownload(int downloadId) {
        cancel(downloadId, true);
    }

    /**
     * The host's handler of its downloads. The app downloads get it through AppDownloader; the
     * downloader's own tasks keep the listeners they were started with, so nothing is kept here.
     */
    public void setDownloadHandler(DownloadListener handler) {
    }

    public Notifier getNotificationListener(int downloadId) {
        return DownloadHandlerManager.getInstance().getDownloadListener(downloadId);
    }

    /** Adds a main-thread listener to the download; single makes it the download's one main listener. */
    public void setMainThreadListener(int downloadId, DownloadListener listener, boolean single) {
        DownloadHandlerManager.getInstance().notifyDownloadAction(downloadId, listener, ListenerType.MAIN, single);
    }

    /** Makes the listener the download's one main-thread listener. */
    public void bindMainThreadListener(int downloadId, DownloadListener listener) {
        setMainThreadListener(downloadId, listener, true);
    }

    /** Removes the download's one main-thread listener. */
    public void removeMainThreadListener(int downloadId) {
        DownloadHandlerManager.getInstance().notifyDownloadEvent(downloadId, null, ListenerType.MAIN, true);
    }
}
