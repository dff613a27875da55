/*
 * The registration id here is a random UUID kept in this app's SharedPreferences, unlike the vivo
 * SDK, where the id comes from vivo's push server; it therefore changes after turnOffPush or when
 * the app's data is cleared.
 */
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the vivo push SDK (not served; its push service can't be had). Push is supported
 * only where vivo's push service app is installed; turning push on there gives the app a
 * registration id of its own.
 */
public class PushClient {

    static final String SERVICE_PACKAGE = "com.vivo.pushservice";
    private static final int STATE_UNSUPPORTED = 101;
    private static final int STATE_NOT_INITIALIZED = 1002;
    private static PushClient sInstance;

    private final Context context;
    private final SharedPreferences prefs;
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("vivo_push_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isSupport() {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void initialize() {
        initialized = true;
    }

    public String getRegId() {
        return prefs.getString("regId", null);
    }

    public void turnOnPush(IPushActionListener listener) {
        int state = 0;
        if (!isSupport()) {
            state = STATE_UNSUPPORTED;
        } else if (!initialized) {
            state = STATE_NOT_INITIALIZED;
        } else if (getRegId() == null) {
            prefs.edit().putString("regId", UUID.randomUUID().toString()).apply();
        }
        report(listener, state);
    }

    public void turnOffPush(IPushActionListener listener) {
        prefs.edit().remove("regId").apply();
        report(listener, isSupport() ? 0 : STATE_UNSUPPORTED);
    }

    private void report(IPushActionListener listener, int state) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onStateChanged(state));
    }
}
