/*
 * Builds and posts the notification of one app download. The constructor fixes the download id, a
 * title (the app name, else the file name) and any NotificationHandler set on the config.
 * createNotification returns that handler when there is one; otherwise it returns a handler that
 * turns progress and events into short texts. Each text goes through show, which fetches the
 * current DownloadInfo and hands it to the host Notifier under the same id.
 */
package com.ss.android.socialbase.appdownloader;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;
import com.ss.android.socialbase.downloader.notification.NotificationHandler;

import downloader.aidl.depend.DownloadNotificationHandler;
import downloader.core.base.engine.impl.depend.Notifier;

/**
 * The notification of one app download. The engine's notification handler names each state, and
 * the host's Notifier posts it under the download's id (its click and swipe go to
 * DownloadHandlerService); a cancel removes it. A NotificationHandler set on the config takes the
 * place of the default one.
 */
class AppNotificationHandler extends DownloadNotificationHandler {
    private final int id;
    private final String title;
    private final NotificationHandler hostNotification;
    private final Notifier notifier;

    AppNotificationHandler(int id, AppDownloadConfig config, Notifier notifier) {
        this.id = id;
        this.title = TextUtils.isEmpty(config.getAppName()) ? config.getFileName() : config.getAppName();
        this.hostNotification = config.getNotificationHandler();
        this.notifier = notifier;
    }

    @Override
    protected NotificationHandler createNotification() {
        if (hostNotification != null) {
            return hostNotification;
        }
        // The default handler uses the same id that show posts under, so both refer to one
        // notification.
        return new NotificationHandler(id) {
            @Override
            public void updateProgress(long curBytes, long totalBytes) {
                super.updateProgress(curBytes, totalBytes);
                // Integer percent, e.g. 250 of 1000 bytes shows 25; a total of 0 or less shows 0
                // and avoids dividing by zero.
                show("Downloading " + (totalBytes > 0 ? curBytes * 100 / totalBytes : 0) + "%");
            }

            @Override
            public void onEvent(int eventId, BaseException e, boolean delayed) {
                // Event -2 removes the notification instead of posting a text. Any event not
                // listed here redraws the progress from the curBytes and totalBytes the handler
                // inherits.
                if (eventId == -2) {
                    DownloadNotificationManager.getInstance().cancel(id);
                } else if (eventId == -3) {
                    show("Paused");
                } else if (eventId == -1) {
                    show("Download failed");
                } else if (eventId == 1) {
                    show("Download finished");
                } else {
                    updateProgress(curBytes, totalBytes);
                }
            }
        };
    }

    private void show(String body) {
        DownloadInfo info = DownloadHandlerManager.getInstance().getDownloadInfo(id);
        // Nothing is posted without a host Notifier, or when the engine has no download under this
        // id.
        if (notifier != null && info != null) {
            notifier.onNotify(id, info, title, body);
        }
    }

    @Override
    public void onChunkUpdate(DownloadInfo info) {
    }
}
