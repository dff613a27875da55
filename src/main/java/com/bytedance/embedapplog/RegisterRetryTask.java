/*
 * A device registration that repeats until the inherited run reports success. getInterval then
 * returns Long.MAX_VALUE instead of 0.
 */
package com.bytedance.embedapplog;

import android.content.Context;

class RegisterRetryTask extends DeviceRegisterTask {

    private boolean registered;

    RegisterRetryTask(Context ctx, HeaderManager headerSource, EventStore eventPacker) {
        super(ctx, headerSource, eventPacker);
    }

    @Override
    long getInterval() {
        return registered ? Long.MAX_VALUE : 0;
    }

    @Override
    public boolean run() {
        registered = super.run();
        return registered;
    }
}
