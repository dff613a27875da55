/*
 * Posts a download's notification on a low-importance channel through Android's
 * NotificationManager, using the context held in AppContextHolder. Its open and delete actions are
 * PendingIntents aimed at DownloadHandlerService, each carrying the notification id as EXTRA_IDS.
 * It also reports whether the app may show notifications and which channel it posts on.
 */
package com.ss.android.downloadlib.clean;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.core.base.engine.impl.depend.Notifier;

/**
 * Shows a download's notification: a click on it goes to DownloadHandlerService as an open, a
 * swipe as a delete.
 */
public class DownloadNotifier implements Notifier {
    private static final String CHANNEL = "ttdownloader";

    @Override
    public void onNotify(int id, DownloadInfo info, String title, String body) {
        Context context = AppContextHolder.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel with an id that already
        // exists does not add a second one, so doing it on every notify is fine.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent(context, DownloadHandlerService.ACTION_OPEN, id))
                .setDeleteIntent(intent(context, DownloadHandlerService.ACTION_DELETE, id))
                .build();
        // Posting again with the same id replaces that download's earlier notification.
        manager.notify(id, notification);
    }

    private static PendingIntent intent(Context context, String action, int id) {
        Intent intent = new Intent(context, DownloadHandlerService.class).setAction(action)
                .putExtra(DownloadHandlerService.EXTRA_IDS, id);
        // The request code is the notification id, and the open and delete intents differ by
        // action, so for id 7 two separate PendingIntents exist. FLAG_UPDATE_CURRENT refreshes
        // their extras.
        return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean checkPermission(boolean force) {
        NotificationManager manager = (NotificationManager) AppContextHolder.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The force flag is not used; the result is just whether notifications are enabled for the
        // app.
        return manager.areNotificationsEnabled();
    }

    @Override
    public String getChannelId() {
        return CHANNEL;
    }
}
