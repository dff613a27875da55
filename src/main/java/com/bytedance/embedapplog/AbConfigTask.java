/*
 * Fetches A/B experiment configuration from the server as a repeating task. A fetch needs a loaded
 * header and a nonzero device ID state. run posts the header and a generation time, signed, to the
 * A/B URL. It stores the response through the AppLog saver and feeds the response back into the
 * header. Scheduling counts from the last successful fetch, and retries use the long backoff table
 * shared with RegisterTask.
 */
package com.bytedance.embedapplog;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

class AbConfigTask extends TaskBase {

    private final HeaderManager headerSource;
    private final Config settings;
    /**
     * Stays 0 until a fetch succeeds, so the first getInterval result is the bare interval, e.g.
     * 600000.
     */
    private long lastSuccessTime;

    AbConfigTask(Application ctx, HeaderManager headerSource, Config config) {
        super(ctx);
        this.headerSource = headerSource;
        this.settings = config;
    }

    @Override
    long getInterval() {
        long abInterval = settings.getAbFetchInterval();
        // Floor of ten minutes: a configured 300000 ms becomes 600000 ms, while 1800000 ms is
        // kept.
        if (abInterval < 10 * 60000) {
            abInterval = 10 * 60000;
        }
        return lastSuccessTime + abInterval;
    }

    @Override
    long[] getIntervals() {
        return RegisterTask.intervalsLong;
    }

    @Override
    boolean run() throws JSONException {
        JSONObject header = headerSource.getHeaderIfLoaded();
        // Without both conditions no request is sent and the run counts as failed.
        if (headerSource.getDeviceIdState() == 0 || header == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        JSONObject abReq = new JSONObject();
        abReq.put("header", headerSource.getHeaderIfLoaded());
        abReq.put("magic_tag", "ss_app_log");
        abReq.put("_gen_time", now);

        final String url = UrlBuilder.buildUrl(context, headerSource.getHeaderIfLoaded(), NetworkClient.getConfig().getAbUrl(), true, AppLog.urlParams);
        JSONObject abRsp = NetworkClient.postSigned(NetworkClient.signUrl(url, NetworkClient.SIGN_KEY), abReq);
        if (abRsp != null) {
            JSONObject oldConfig = AppLog.getAbConfig();
            // The first argument tells the saver whether the response differs from the config
            // currently held.
            AppLog.getAbConfigSaver().saveAbConfig(!ConfigComparator.jsonEquals(oldConfig, abRsp), abRsp);
            if (TeaLog.logEnabled) {
                TeaLog.debug("getAbConfig " + abRsp, null);
            }
            headerSource.updateHeaderFromServer(abRsp);
            // Updated only on a non-null response, so failed fetches leave the next due time
            // unchanged.
            lastSuccessTime = now;
            return true;
        }
        return false;
    }

    @Override
    boolean isRepeat() {
        return true;
    }

    @Override
    String getTag() {
        return "ab";
    }
}
