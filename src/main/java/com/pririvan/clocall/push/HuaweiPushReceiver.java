/*
 * Receives HMS push callbacks and forwards them to the PushManager singleton. A new or failed
 * token is bound with the Huawei type, and any incoming message triggers registerPushOnLogin.
 */
package com.pririvan.clocall.push;

import com.pririvan.clocall.util.Logger;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HuaweiPushReceiver extends HmsMessageService {

    /**
     * PushManager.unregisterPush reads this when it deletes the HMS token.
     */
    public static String sAppId = "YOUR_HUAWEI_APP_ID";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("HuaweiPushReceiver, onMessageReceived remoteMessage: " + remoteMessage);
        // Exceptions are caught and logged, so a failure here does not escape the message
        // callback.
        try {
            PushManager.getInstance().registerPushOnLogin();
        } catch (Exception e) {
            Logger.error("HuaweiPushReceiver, onPushMsg error", e);
        }
    }

    @Override
    public void onNewToken(String sToken) {
        Logger.debug("==== HuaweiPushReceiver, onNewToken, sToken=" + sToken);
        PushManager.getInstance().bindPushInfo(sToken, PushManager.PUSH_TYPE_HUAWEI);
    }

    @Override
    public void onSendError(String s, Exception e) {
        Logger.warn("HuaweiPushReceiver, onSendError s:" + s + "   e:" + e);
    }

    @Override
    public void onTokenError(Exception e) {
        Logger.warn("HuaweiPushReceiver, onTokenError e:" + e);
        // Binds a null token so the view model records that Huawei registration failed.
        PushManager.getInstance().bindPushInfo(null, PushManager.PUSH_TYPE_HUAWEI);
    }
}
