/*
 * Fills the header's AB fields from Config whenever HeaderManager runs this item.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the AB version and AB sdk version, when known.
 */
class AbHeaderItem extends BaseHeaderProvider {
    private final Config config;

    AbHeaderItem(Context context, Config config) {
        // Optional and not reloaded: load always returns true, so the first run marks it ready.
        super(true, false);
        this.config = config;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        // getAbVersion prefers a non-empty init option over the stored ab_version.
        HeaderManager.putIfNotEmpty(header, "ab_version", config.getAbVersion());
        HeaderManager.putIfNotEmpty(header, "ab_sdk_version", config.getAbSdkVersion());
        return true;
    }
}
