/*
 * Routes an incoming push message to a data-message callback: a message of type 4103 is cast to
 * DataMessage and handed to the callback's processMessage on the main thread, and every other type
 * is dropped.
 */
package com.heytap.mcssdk.callback;

import android.content.Context;

import com.heytap.mcssdk.thread.TaskExecutor;
import com.heytap.msp.push.callback.IDataMessageCallBackService;
import com.heytap.msp.push.mode.BaseMode;
import com.heytap.msp.push.mode.DataMessage;

public class DataMessageDispatcher implements MessageDispatcher {
    @Override
    public void dispatch(final Context context, BaseMode message, final IDataMessageCallBackService callback) {
        if(message == null)
            return;
        switch (message.getType()) {
            case 4103:
                final DataMessage dataMessage = (DataMessage) message;
                // With no callback the message is discarded rather than kept for later.
                if (callback == null)
                    break;
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.processMessage(context, dataMessage);
                    }
                });
                break;
        }


    }
}
