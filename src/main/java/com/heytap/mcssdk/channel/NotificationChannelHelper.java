/*
 * Creates a default notification channel on Android O and later. The work runs on TaskExecutor's
 * background thread. It asks NotificationHelper whether a default channel is already recorded, and
 * only when the answer is no does it create the channel and save the success flag through
 * NotificationHelper.
 */
package com.heytap.mcssdk.channel;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.mcssdk.thread.NotificationHelper;
import com.heytap.mcssdk.thread.TaskExecutor;
import com.heytap.mcssdk.R;

public class NotificationChannelHelper {
    private static final String CHANNEL_ID = "Heytap PUSH";

    private static final int IMPORTANCE = 3;

    private static final String CHANNEL_NAME_DEFAULT ="System Default Channel";

    @TargetApi(Build.VERSION_CODES.O)
    private boolean createChannel(Context context, String didi, String qi, int yi) {
        if (context == null) {
            return false;
        }
        NotificationManager de2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (de2 == null) {
            return false;
        }
        de2.createNotificationChannel(new NotificationChannel(didi, qi, yi));
        return true;
    }

    public void ensureDefaultChannel(final Context context) {
        // Notification channels only exist from API 26, so older devices do nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!NotificationHelper.hasDefaultChannel(context)) {
                    String name = context.getString(R.string.system_default_channel);
                    // Falls back to the built-in English name when the resource resolves to an
                    // empty string.
                    if (TextUtils.isEmpty(name)) {
                        name = CHANNEL_NAME_DEFAULT;
                    }
                    boolean successful = createChannel(context, CHANNEL_ID, name, IMPORTANCE);
                    NotificationHelper.saveDefaultChannelState(context, successful);
                }
            }
        });
    }
}
