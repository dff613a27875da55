/*
 * Listens to every posted notification, and each one it receives is logged. For a notification
 * posted by this app while AppConfig reports user info, it cancels that notification by id and
 * re-registers push. Notifications from other packages are only logged.
 */
package com.pririvan.clocall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.push.PushManager;

public class NotificationCollectorService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        Logger.i(sbn.getPackageName() + ">>>>>>>>>>>>>>>>> NotificationCollectorService " +
                "onNotificationPosted");

        Notification notification = sbn.getNotification();
       if (notification == null) {
            return;
        }
        AppConfig appConfig = AppConfig.getInstance();
        // When AppConfig reports no user info, no notification is acted on.
        if (!appConfig.hasUserInfo()){
            return;
        }
        Bundle extras = notification.extras;
        if (extras != null) {
            String title = extras.getString(Notification.EXTRA_TITLE, "");
            String text = extras.getString(Notification.EXTRA_TEXT, "");

            Logger.i(sbn.getPackageName() + ">>>>>>>>>>>>>>>>> notification has extras");
        }
        // Only this app's own notifications pass, so cancelling by sbn.getId() through this app's
        // NotificationManager targets a notification this package posted.
        if (!TextUtils.equals(sbn.getPackageName(), getPackageName())) {
            return;
        }
        if (extras == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(sbn.getId());
        // Runs for every qualifying notification, not just the first one.
        PushManager.getInstance().registerPushOnLogin();
        Logger.i(" >>>>>>>>>>>>>>>>> notification Login >>>>>>>>>>>>>>>>>");
    }
}
