package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONException;

/**
 * The device registration a session boundary asks for: RegisterTask's request, with a failed one
 * reported as false.
 */
class DeviceRegisterTask extends RegisterTask {

    DeviceRegisterTask(Context ctx, HeaderManager headerSource, EventStore eventStore) {
        super(ctx, headerSource, WorkerManager.getRules());
    }

    @Override
    public boolean run() {
        try {
            return super.run();
        } catch (JSONException e) {
            TeaLog.printError(e);
            return false;
        }
    }
}
