package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UnvarnishedMessage;

/**
 * Stand-in for the vivo push SDK (not served): the app's receiver; a broadcast carrying a message
 * is handed on as a pass-through message.
 */
public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    static final String EXTRA_MESSAGE = "vivo_message";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_MESSAGE)) {
            onTransmissionMessage(context, new UnvarnishedMessage(intent.getStringExtra(EXTRA_MESSAGE)));
        }
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }
}
