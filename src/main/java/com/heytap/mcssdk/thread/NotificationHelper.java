/*
 * Keeps one boolean in the private shared-preferences file mcssdk_notification; hasDefaultChannel
 * reads it and saveDefaultChannelState writes it.
 */
package com.heytap.mcssdk.thread;

import android.content.Context;

/**
 * Remembers in shared preferences whether the default notification channel was created.
 */
public class NotificationHelper {
    private static final String PREFS_NAME = "mcssdk_notification";
    private static final String KEY_DEFAULT_CHANNEL = "has_default_channel";

    public static boolean hasDefaultChannel(Context context) {
        // Reads false when the flag was never saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DEFAULT_CHANNEL, false);
    }

    public static void saveDefaultChannelState(Context context, boolean created) {
        // apply writes to disk in the background, but a hasDefaultChannel call right after already
        // sees the new value in memory.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DEFAULT_CHANNEL, created).apply();
    }
}
