package com.heytap.msp.push.callback;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;

/**
 * Stand-in for the Heytap push SDK (not served): the app's receiver of data messages.
 */
public interface IDataMessageCallBackService {

    void processMessage(Context context, DataMessage message);
}
