/*
 * Turns the incoming-call notification's actions into call handling. Accept and full-screen open
 * CallActivity with the caller extras copied over, while decline ends the call through
 * DmClientViewMode. The view model comes from the same app-level provider call that
 * ComeInCallService uses, and it is fetched once, when the receiver is constructed.
 */
package com.pririvan.clocall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvan.clocall.App;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.viewmode.DmClientViewMode;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    DmClientViewMode viewMode;

    public final static String ACTION_FULL_SCREEN = "com.pririvan.clocall.ACTION_FULL_SCREEN";
    public final static String ACTION_DECLINE_VIDEO_UPGRADE_REQUEST = "com.pririvan.clocall.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST";

    public final static String ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST = "com.pririvan.clocall.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST";

    public NotificationBroadcastReceiver() {
        viewMode =  App.Companion.getInstance().getAppViewModelProvider().get(DmClientViewMode.class);
    }

    /**
     * Accept passes isAnswer true and full screen passes false; the value travels as key_is_answer
     * so CallActivity can tell the two apart. A null intent falls back to declining the call.
     */
    private void startCallScreen(Context context, Intent intent, boolean isAnswer) {
        if (intent == null) {
            declineUpgradeRequest();
            return;
        }

        // Both flags are cleared before the screen opens, the opposite of declineUpgradeRequest,
        // which sets the notify-message flag to true.
        viewMode.setSIsMissCall(false);
        viewMode.setNeedInsertCallNotifyMsg(false);
        Intent callIntent = new Intent(context, CallActivity.class);
        callIntent.putExtra("key_call_number", intent.getStringExtra("key_call_number"));
        callIntent.putExtra("key_call_name", intent.getStringExtra("key_call_name"));
        // The defaults match ComeInCallService: the number is shown and company user is false
        // unless the extras say otherwise.
        callIntent.putExtra("key_is_show_number", intent.getBooleanExtra("key_is_show_number", true));
        callIntent.putExtra("key_is_company_user", intent.getBooleanExtra("key_is_company_user", false));
        callIntent.putExtra("key_is_answer", isAnswer);
        callIntent.putExtra("key_is_out_call", false);
        // A receiver's context is not an activity, so startActivity from it needs NEW_TASK.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Logger.i("NotificationBroadcastReceiver startActivity");
        context.startActivity(callIntent);
        // Clears the view model's caller value only after the launch.
        viewMode.getMCaller().setValue(null);

    }

    /**
     * Marks the call as not missed but still needing a call-notify message, then ends the call
     * through the view model.
     */
    private void declineUpgradeRequest() {
        Logger.d("NotificationBroadcastReceiver, declineUpgradeRequest");
        viewMode.setSIsMissCall(false);
        viewMode.setNeedInsertCallNotifyMsg(true);
        viewMode.endCall();

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.i("NotificationBroadcastReceiver from Notification: " + action);
        // Switching on a null string would throw, so broadcasts without an action are dropped
        // first; unknown actions fall through the switch and do nothing.
        if (action == null) {
            return;
        }
        switch (action) {
            case NotificationBroadcastReceiver.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST:
                startCallScreen(context, intent, true);
                return;
            case NotificationBroadcastReceiver.ACTION_FULL_SCREEN:
                startCallScreen(context, intent, false);
                return;
            case NotificationBroadcastReceiver.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST:
                declineUpgradeRequest();
                return;

        }
    }
}
