/*
 * An event upload that repeats until one run sends every pack with status 200. getInterval then
 * returns Long.MAX_VALUE instead of 0.
 */
package com.bytedance.embedapplog;

import android.content.Context;

class GatedSendTask extends EventSendTask {
    private boolean done;

    GatedSendTask(Context ctx, EventStore packer, Config settings, HeaderManager headerSource) {
        super(ctx, packer, settings, headerSource);
    }

    @Override
    long getInterval() {
        return done ? Long.MAX_VALUE : 0;
    }

    @Override
    public boolean run() {
        this.done = super.run();
        return done;
    }
}
