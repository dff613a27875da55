package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

/**
 * Stand-in for the OPPO (Heytap) push SDK (not served; its push service can't be had). Push is
 * supported only where the Heytap push service app is installed; registering there gives the app
 * a registration id of its own.
 */
public final class HeytapPushManager {

    static final String SERVICE_PACKAGE = "com.heytap.mcs";
    private static final int CODE_UNSUPPORTED = -2;

    private static Context sContext;
    private static ICallBackResultService sCallback;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        sContext = context.getApplicationContext();
    }

    public static boolean isSupportPush() {
        if (sContext == null) {
            return false;
        }
        try {
            sContext.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        init(context, false);
        sCallback = callback;
        SharedPreferences prefs = prefs();
        String id = null;
        if (isSupportPush()) {
            id = prefs.getString(appKey, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(appKey, id).apply();
            }
        }
        final String registerId = id;
        post(() -> callback.onRegister(registerId == null ? CODE_UNSUPPORTED : 0, registerId));
    }

    public static void unRegister() {
        if (sContext == null || sCallback == null) {
            return;
        }
        prefs().edit().clear().apply();
        final ICallBackResultService callback = sCallback;
        post(() -> callback.onUnRegister(0));
    }

    /** The system's own notification permission prompt; the stand-in has none to show. */
    public static void requestNotificationPermission() {
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences("heytap_push_stand_in", Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
