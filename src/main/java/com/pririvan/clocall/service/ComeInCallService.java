/*
 * A foreground service that posts the high-priority incoming-call notification. onCreate registers
 * its channel on API 26 and up. Each onStartCommand gets DmClientViewMode once per instance, flags
 * that a call-notify message is needed, and builds the notification from the starting intent's
 * caller extras. The dismiss action, the accept action and the full-screen intent are each a
 * broadcast to NotificationBroadcastReceiver, so caller data flows from intent to notification to
 * receiver to CallActivity. The service cannot be bound and is not sticky.
 */
package com.pririvan.clocall.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.pririvan.clocall.App;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.R;
import com.pririvan.clocall.receiver.NotificationBroadcastReceiver;
import com.pririvan.clocall.viewmode.DmClientViewMode;

/**
 * 来电通知服务
 */
public class ComeInCallService extends Service {
    /**
     * The id is fixed, so a new incoming call replaces the current foreground notification instead
     * of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1990;
    public static final String INCOMING_CALL_CHANNEL = "Incoming_Call";
    public static final String INCOMING_CALL_CHANNEL_ID = "Incoming_Call_ID";

    DmClientViewMode viewMode;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only: returning null refuses every bind request.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("ComeInCallService: onCreate");
        // Channels exist only from API 26. Recreating a channel with the same ID does not add a
        // second one, so repeating this in each onCreate is harmless.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the channel is skipped and onCreate just ends.
            if (manager == null) return;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(INCOMING_CALL_CHANNEL_ID, INCOMING_CALL_CHANNEL, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            manager.createNotificationChannel(mChannel);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("ComeInCallService: onStartCommand");
        // Looked up only on the first start of this instance; the service hands itself to the view
        // model, which then holds a reference to it.
        if (viewMode == null) {
            viewMode = App.Companion.getInstance().getAppViewModelProvider().get(DmClientViewMode.class);

            viewMode.setInCallServer(this);
        }
        // Set on every start, so each new incoming call is again marked as needing a notify
        // message.
        viewMode.setNeedInsertCallNotifyMsg(true);
        showHeadUpNotification(intent);
        // If the process is killed, the system does not recreate the service with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("ComeInCallService: onDestroy");
    }

    /**
     * Builds an explicit broadcast to NotificationBroadcastReceiver. The request code is always 0,
     * so the PendingIntents differ only by action. FLAG_UPDATE_CURRENT makes a later call with the
     * same action overwrite the extras of the earlier one.
     */
    private PendingIntent createActionIntent(Context context, String action, String callName, String callNumber, boolean isShowPhone, boolean isCompanyUser) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        intent.putExtra("key_call_name", callName);
        intent.putExtra("key_call_number", callNumber);
        intent.putExtra("key_is_show_number", isShowPhone);
        intent.putExtra("key_is_company_user", isCompanyUser);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Colours the whole length of a string resource; used for the action button labels.
     */
    private Spannable getColoredText(@StringRes int resId, @ColorRes int colorRes) {
        Spannable result = new SpannableString(getText(resId));
        result.setSpan(new ForegroundColorSpan(getResources().getColor(colorRes)),
                0, result.length(), 0);
        return result;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildIncomingCallNotification(String callName, String callNumber, boolean isShowNumber, boolean isCompanyUser) {
        // Decline needs no caller data, so it carries nulls and false flags.
        PendingIntent declinePendingIntent = createActionIntent(this, NotificationBroadcastReceiver.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST, null, null, false, false);
        Notification.Action declineAction = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.quantum_ic_videocam_vd_white_24),
                getColoredText(R.string.notification_action_dismiss, R.color.notification_action_dismiss),
                declinePendingIntent).build();

        PendingIntent answerPendingIntent = createActionIntent(this, NotificationBroadcastReceiver.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST, callName, callNumber, isShowNumber, isCompanyUser);
        Notification.Action answerAction = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.quantum_ic_videocam_vd_white_24),
                getColoredText(R.string.notification_action_accept, R.color.notification_action_accept),
                answerPendingIntent).build();

        // The name falls back to the number when it is null or empty, as in the content text; for
        // example, name "" and number 123 sends 123 as the name.
        PendingIntent fullScreenAction = createActionIntent(this, NotificationBroadcastReceiver.ACTION_FULL_SCREEN, TextUtils.isEmpty(callName) ? callNumber : callName, callNumber, isShowNumber, isCompanyUser);
        // The builder is given the channel name constant, but setChannelId then switches it to the
        // ID that onCreate registered.
        Notification.Builder builder =
                new Notification.Builder(getApplicationContext(), INCOMING_CALL_CHANNEL)
                        .setChannelId(INCOMING_CALL_CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setSmallIcon(R.drawable.vector_call_in)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.call_incoming))
                        .setContentText(TextUtils.isEmpty(callName) ? callNumber : callName)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setFullScreenIntent(fullScreenAction, true)
                        .addAction(declineAction)
                        .addAction(answerAction);

        Logger.d("ComeInCallService, start Notification number: " + callNumber);
        return builder.build();
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showHeadUpNotification(Intent intent) {
        // A null intent has no caller extras, so no notification is posted and the service never
        // enters the foreground.
        if (intent == null) {
            Logger.e("notify_headUp, intent is null");
            return;
        }
        Notification headUpNotification = buildIncomingCallNotification(
                intent.getStringExtra("key_call_name"),
                intent.getStringExtra("key_call_number"),
                intent.getBooleanExtra("key_is_show_number", true),
                intent.getBooleanExtra("key_is_company_user", false));
        // Shows the notification and promotes the service in one call; a repeated start with the
        // same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, headUpNotification);
    }

}
