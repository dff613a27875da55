/*
 * A bound service that shows the ongoing-call notification. A client binds, gets CallBinder from
 * onBind, and calls showCallNotification to put the service in the foreground with the callee's
 * name and number. It calls cancelNotification to leave the foreground and remove the
 * notification. The channel is created in onCreate on API 26 and up, and starting the service does
 * nothing beyond logging.
 */
package com.pririvan.clocall.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.R;
import com.pririvan.clocall.ui.dial.CallActivity;

public class NotificationCallService extends Service {
    /**
     * Differs from ComeInCallService's id, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 100081;

    public static final String NOTIFICATION_CALL_CHANNEL_ID = "notification_call";
    public static final String IN_CALL_CHANNEL_NAME = "In_Call";

    /**
     * One binder per service instance; every client that binds receives this same object.
     */
    public CallBinder binder = new CallBinder();

    public class CallBinder extends Binder {
        public void showCallNotification(String calleeName, String calleeNumber) {
            Intent intent = new Intent(getApplicationContext(), CallActivity.class);

            // Tapping the notification opens CallActivity. FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent for the same intent and request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Logger.d("NotificationCallService, showCallNotification");
            // Repeated calls reuse NOTIFICATION_ID, so the shown notification is updated rather
            // than duplicated.
            startForeground(NOTIFICATION_ID, buildCallNotification(calleeName, calleeNumber, pendingIntent));
        }

        public void cancelNotification() {
            Logger.d("NotificationCallService, cancel");
            // Passing true removes the notification as the service leaves the foreground.
            stopForeground(true);
        }
    }

    private Notification buildCallNotification(String calleeName, String calleeNumber, PendingIntent pendingIntent) {
        // The name constant passed here is overridden by setChannelId with the ID that onCreate
        // registered.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), IN_CALL_CHANNEL_NAME);
        builder.setChannelId(NOTIFICATION_CALL_CHANNEL_ID);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE).setSmallIcon(R.drawable.vector_phone_in_talk)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(calleeName)
                .setContentText(calleeNumber)
                .setPriority(Notification.PRIORITY_MAX).setContentIntent(pendingIntent);
        return builder.build();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("NotificationCallService: onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CALL_CHANNEL_ID, IN_CALL_CHANNEL_NAME, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            manager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("NotificationCallService: onDestroy");
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("ComeInCallService: onStartCommand");
        // The notification is shown only through the binder, never by a start command.
        return Service.START_NOT_STICKY;
    }
}
