package com.bytedance.embedapplog;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the log settings (session and batch intervals, AB switch, monitor rate…) from the
 * settings URL and hands them to the config; due again six hours after the last ones came.
 */
class ProfileTask extends TaskBase {
    private final HeaderManager headerSource;
    private final Config settings;

    ProfileTask(Application app, HeaderManager headerSource, Config settings) {
        super(app);
        this.headerSource = headerSource;
        this.settings = settings;
    }

    @Override
    long getInterval() {
        return settings.getLastConfigTime() + 6 * 3600000L;
    }

    @Override
    long[] getIntervals() {
        return RegisterTask.intervalsLong;
    }

    /**
     * Posts {magic_tag, header, _gen_time}; the answer's "config" object is saved.
     */
    @Override
    boolean run() throws JSONException {
        JSONObject header = headerSource.getHeaderIfLoaded();
        String url = NetworkClient.getConfig().getSettingsUrl();
        if (header == null || url == null) {
            return false;
        }
        JSONObject request = new JSONObject();
        request.put("magic_tag", "ss_app_log");
        request.put("header", header);
        request.put("_gen_time", System.currentTimeMillis());
        JSONObject answer = NetworkClient.post(UrlBuilder.buildUrl(context, header, url, true, AppLog.urlParams), request);
        JSONObject config = answer != null ? answer.optJSONObject("config") : null;
        if (config == null) {
            return false;
        }
        settings.setConfig(config);
        return true;
    }

    @Override
    boolean isRepeat() {
        return true;
    }

    @Override
    String getTag() {
        return "p";
    }
}
