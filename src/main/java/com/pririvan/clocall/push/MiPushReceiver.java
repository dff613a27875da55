/*
 * Handles Xiaomi push callbacks. A successful register result binds its first argument as the
 * token, and a failed one binds null. An arrived or a clicked notification runs the same path,
 * which calls registerPushOnLogin and then clears the app's Xiaomi notifications. Pass-through
 * messages and other command results are only logged.
 */
package com.pririvan.clocall.push;

import android.content.Context;

import com.pririvan.clocall.util.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {

    /**
     * Shared by the arrived and clicked callbacks. Notifications are cleared only after
     * registerPushOnLogin has been requested.
     */
    private void prepareReceiveCall(Context context, MiPushMessage message) {
        Logger.debug("============MiPushReceiver message： " + message.toString());
        PushManager.getInstance().registerPushOnLogin();
        MiPushClient.clearNotification(context);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.debug("============xiaomi  onCommandResult, message:" + message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.debug("onNotificationMessageArrived, message:" + message);
        prepareReceiveCall(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Logger.debug("onNotificationMessageClicked, message:" + message);
        prepareReceiveCall(context, message);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        //透传消息
        Logger.debug("============ onReceivePassThroughMessage message： " + message.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.debug("onReceiveRegisterResult, message:" + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The registration id is the first command argument. A null or empty list yields null,
        // which the failure-free branch would then bind as a missing token.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Only register results are handled; any other command is logged above and otherwise
        // ignored.
        if ("register".equals(command)) {
            // A result code of 0 means success. Any other code binds null, so the failure is still
            // reported to the view model.
            if (message.getResultCode() == 0L) {
                PushManager.getInstance().bindPushInfo(cmdArg1, PushManager.PUSH_TYPE_XIAOMI);
                Logger.debug("============xiaomi register_success, regId:" + cmdArg1);
            } else {
                Logger.debug("============xiaomi register_fail");
                PushManager.getInstance().bindPushInfo(null, PushManager.PUSH_TYPE_XIAOMI);
            }
        }
    }
}
