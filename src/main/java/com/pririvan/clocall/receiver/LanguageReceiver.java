/*
 * Asks the ActivityTracker singleton to finishOtherActivities whenever this broadcast arrives.
 */
package com.pririvan.clocall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvan.clocall.ActivityTracker;
import com.pririvan.clocall.util.Logger;

/**
 * 用于接收App语言切换通知的Receiver
 */
public class LanguageReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ActivityTracker.getInstance().finishOtherActivities();
        } catch (Exception e) {
            // Any exception is logged and swallowed, so it never escapes onReceive; a null message
            // logs as the text null.
            Logger.d("LanguageReceiver onReceive" + e.getMessage());
        }
    }
}
