/*
 * Copies two init options from Config into the header; the item is required and is marked ready
 * after its first load.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the app id and the channel from the init options.
 */
class ConfigHeaderItem extends BaseHeaderProvider {
    private final Config config;

    ConfigHeaderItem(Context context, Config config) {
        super(false, false);
        this.config = config;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        // The app id goes in as the raw option string, not the number that Config.getAppId parses.
        HeaderManager.putIfNotEmpty(header, "aid", config.getAid());
        HeaderManager.putIfNotEmpty(header, "channel", config.getChannel());
        return true;
    }
}
