package com.ss.android.socialbase.appdownloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import downloader.aidl.depend.NotificationClickHandler;
import downloader.core.base.engine.impl.depend.Notifier;

/**
 * Takes the clicks on a download's notification and the SDK's delete requests. The task's
 * notification click handler (or the default one) has the first say; what it leaves unhandled
 * gets the default: a delete cancels the download, an open installs or resumes it.
 */
public class DownloadHandlerService extends Service {
    public static final String ACTION_OPEN = "android.ss.intent.action.DOWNLOAD_OPEN";
    public static final String ACTION_DELETE = "android.ss.intent.action.DOWNLOAD_DELETE";
    public static final String EXTRA_IDS = "extra_click_download_ids";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = intent == null ? 0 : intent.getIntExtra(EXTRA_IDS, 0);
        DownloadInfo info = DownloadHandlerManager.getInstance().getDownloadInfo(id);
        if (info != null) {
            NotificationClickHandler handler = DownloadHandlerManager.getInstance().getDownloadConfig(id);
            if (ACTION_DELETE.equals(intent.getAction())) {
                if (handler == null || !handler.onClickDelete(info)) {
                    DownloadHandlerManager.getInstance().cancelDownload(id);
                    DownloadNotificationManager.getInstance().cancel(id);
                }
            } else if (ACTION_OPEN.equals(intent.getAction())) {
                if (handler == null || !handler.onClickOpen(info)) {
                    handleNotificationClick(this, info, null, null);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The default open: a finished APK goes to the installer, a paused or failed download resumes. */
    public static void handleNotificationClick(Context context, DownloadInfo info, DownloadEventHandler depend, Notifier notifier) {
        if (info.getStatus() == -3) {
            UnknownSourceInstallQueue.getInstance().install(context, info.getId(), true);
        } else if (info.getStatus() == -2 || info.getStatus() == -1) {
            DownloadHandlerManager.getInstance().retryDownload(info.getId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
