/*
 * Receives Vivo pass-through messages and only logs their text. Vivo registration results reach
 * PushManager through the turnOnPush callback instead.
 */
package com.pririvan.clocall.push;

import android.content.Context;

import com.pririvan.clocall.util.Logger;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
        //透传消息
        Logger.debug("====》》 VivoPushReceiver, unvarnishedMessage： " + unvarnishedMessage.getMessage());
    }
}
