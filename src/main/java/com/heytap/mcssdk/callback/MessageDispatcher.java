/*
 * Contract for handing a received message, together with its context, to a data-message callback
 * service.
 */
package com.heytap.mcssdk.callback;

import android.content.Context;

import com.heytap.msp.push.callback.IDataMessageCallBackService;
import com.heytap.msp.push.mode.BaseMode;

public interface MessageDispatcher {
    void dispatch(Context context, BaseMode baseMode, IDataMessageCallBackService iDataMessageCallBackService);
}
