package com.bytedance.embedapplog;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds the app's query parameters to the collector URLs: the ids from the header and the app
 * params of the facade.
 */
class UrlBuilder {
    private static final String[] HEADER_PARAMS = {"aid", "channel", "version_code", "device_id", "install_id"};

    /**
     * With withHeader, the ids the header holds are added; a param of the same name wins.
     */
    static String buildUrl(Context context, JSONObject header, String url, boolean withHeader, Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        HashMap<String, String> query = new HashMap<String, String>();
        if (withHeader && header != null) {
            for (String name : HEADER_PARAMS) {
                String value = header.optString(name);
                if (!TextUtils.isEmpty(value)) {
                    query.put(name, value);
                }
            }
        }
        if (params != null) {
            query.putAll(params);
        }
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + ConfigComparator.buildQueryString("", query, "UTF-8");
    }

    /**
     * The upload URLs of the init options, each with the parameters added.
     */
    static String[] getUrls(Context context, JSONObject header) {
        String[] urls = NetworkClient.getConfig().getSendUrls();
        String[] result = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            result[i] = buildUrl(context, header, urls[i], true, AppLog.urlParams);
        }
        return result;
    }
}
