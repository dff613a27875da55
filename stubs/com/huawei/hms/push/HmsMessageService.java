package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Huawei HMS SDK (not served): the app's push service. HMS starts it with the
 * action {@link #ACTION}; the start carries either a new token or a message.
 */
public class HmsMessageService extends Service {

    public static final String ACTION = "com.huawei.push.action.MESSAGING_EVENT";
    static final String EXTRA_TOKEN = "hms_token";
    static final String EXTRA_MESSAGE = "hms_message";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_TOKEN)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        } else if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_MESSAGE)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onTokenError(Exception exception) {
    }
}
