package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the Xiaomi push SDK (not served; its push service can't be had). Registering gives
 * the app a registration id of its own, kept per app id, and reports the result to the app's
 * receiver as the SDK does, by a broadcast to this package.
 */
public final class MiPushClient {

    private static final String PREFS = "mipush_stand_in";

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(appId, regId).apply();
        }
        send(context, new MiPushCommandMessage("register", Collections.singletonList(regId), 0L));
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        send(context, new MiPushCommandMessage("unregister", Collections.emptyList(), 0L));
    }

    /** The stand-in posts no notification of its own, so there is none to clear. */
    public static void clearNotification(Context context) {
    }

    private static void send(Context context, MiPushCommandMessage message) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
