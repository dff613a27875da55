/*
 * Sends the loaded header to the AC config URL until one send is confirmed. getInterval then
 * returns Long.MAX_VALUE instead of 0. Retries use RegisterTask's short backoff table.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONObject;

class AcConfigTask extends TaskBase {

    private final HeaderManager headerSource;
    private boolean success;

    AcConfigTask(Context ctx, HeaderManager headerSource) {
        super(ctx);
        this.headerSource = headerSource;
    }

    @Override
    long getInterval() {
        return success ? Long.MAX_VALUE : 0;
    }

    @Override
    long[] getIntervals() {
        return RegisterTask.intervalsShort;
    }

    @Override
    boolean run() {
        if (headerSource.getDeviceIdState() != 0) {
            JSONObject header = headerSource.getHeaderIfLoaded();
            if (header != null) {
                final String url = UrlBuilder.buildUrl(context, headerSource.getHeaderIfLoaded(), NetworkClient.getConfig().getAcUrl(), true, AppLog.urlParams);
                // With device ID state 0 nothing is sent and success keeps its previous value.
                success = NetworkClient.sendAndCheck(url, header);
            } else {
                TeaLog.printError(null);
            }
        }
        return success;
    }

    @Override
    boolean isRepeat() {
        return true;
    }

    @Override
    String getTag() {
        return "ac";
    }
}
