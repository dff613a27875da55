package com.ss.android.socialbase.appdownloader;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.List;

import downloader.aidl.depend.DownloadListener;
import downloader.core.base.engine.impl.depend.Notifier;
import downloader.sdk.app.common.core.depend.InstallStatusListener;
import downloader.sdk.app.common.core.status.AppStatusManager;

/** Turns app-download configs into downloads of the downloader engine, and acts on their clicks. */
public class AppDownloader {
    private static final AppDownloader INSTANCE = new AppDownloader();
    private DownloadListener downloadHandler;
    private Notifier notifier;
    private InstallStatusListener installStatusListener;
    private AppDownloadDepends.DeleteHandler deleteHandler;

    public static AppDownloader getInstance() {
        return INSTANCE;
    }

    /** The handlers are the host's download hooks; the app's foreground state is followed from now on. */
    public void init(Context context, String miscConfigKey, Object configHandler, Object contextHandler, Object initHandler) {
        DownloadComponentManager.initContext(context);
        AppStatusManager.getInstance().init(context);
    }

    /** Hears every app download, as a sub listener. */
    public void setDownloadHandler(DownloadListener handler) {
        downloadHandler = handler;
    }

    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    public void setInstallStatusListener(InstallStatusListener listener) {
        installStatusListener = listener;
    }

    public void setDeleteHandler(AppDownloadDepends.DeleteHandler handler) {
        deleteHandler = handler;
    }

    public AppDownloadDepends.DeleteHandler getDeleteHandler() {
        return deleteHandler;
    }

    public DownloadEventHandler getDownloadEventHandler() {
        return DownloadComponentManager.getDownloadStatusTracker();
    }

    /**
     * Starts the download the config describes: its URL into its save path (the default download
     * directory when it has none) under its file name, with its notification unless the config
     * turns it off. The task key goes into the info's extra tag. Returns the download id, 0 without a URL.
     */
    public int addDownloadTask(AppDownloadConfig config) {
        if (config == null || TextUtils.isEmpty(config.getUrl())) {
            return 0;
        }
        config.addListener(installStatusListener);
        String savePath = TextUtils.isEmpty(config.getSavePath()) ? AppDownloadUtils.getDefaultDownloadDir() : config.getSavePath();
        DownloadTask task = new DownloadTask().setUrl(config.getUrl()).setSavePath(savePath)
                .setFilename(config.getFileName()).setMimeType(config.getMimeType())
                .setHeaders(config.getDownloadInfos()).setExtraJson(config.getExtraJson())
                .setRetryCount(config.getMaxInstallRetry()).setRetryTimes(config.getRetryTimes())
                .setNotifier(notifier).addMainListener(config.getSecondListenerValue()).addSubListener(downloadHandler)
                .setEnableNotify(config.isEnableNotification()).setExtraInfoProvider(config.getInterceptor());
        if (config.isEnableNotification()) {
            int id = DownloadComponentManager.lookupDownloadId(config.getUrl(), savePath);
            task.addMonitorListener(new AppNotificationHandler(id, config, notifier));
        }
        if (config.getDownloadEventListener() != null) {
            task.setChunkCountCalculator(config.getDownloadEventListener());
        }
        if (config.getDownloadListener() != null) {
            task.setDownloadListener(config.getDownloadListener());
        }
        int id = task.start();
        DownloadInfo info = task.getDownloadInfo();
        if (info != null) {
            info.setExtraTag(config.getTaskKey());
            info.setPackageName(config.getPackageName());
        }
        return id;
    }

    /** The download of a URL, whatever it saves. */
    public DownloadInfo getDownloadInfo(Context context, String url) {
        List<DownloadInfo> infos = TextUtils.isEmpty(url) ? null : DownloadHandlerManager.getInstance().queryDownloadsByUrl(url);
        return infos == null || infos.isEmpty() ? null : infos.get(0);
    }

    /** The APK download of a URL. */
    public DownloadInfo getAppDownloadInfo(Context context, String url) {
        List<DownloadInfo> infos = TextUtils.isEmpty(url) ? null : DownloadHandlerManager.getInstance().queryDownloadsByUrl(url);
        if (infos != null) {
            for (DownloadInfo info : infos) {
                if (AppDownloadUtils.APK_MIME.equals(info.getMimeType())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** A click on a download: a finished APK is installed, a stopped one resumes, a running one pauses. */
    public void handleStatusClick(Context context, int id, int status) {
        if (status == -3) {
            UnknownSourceInstallQueue.getInstance().install(context, id, true);
        } else if (status == -2 || status == -1 || status == -4) {
            DownloadHandlerManager.getInstance().retryDownload(id);
        } else if (AppDownloadUtils.getStatusCategory(status) == 1) {
            DownloadHandlerManager.getInstance().pauseDownload(id);
        }
    }
}
