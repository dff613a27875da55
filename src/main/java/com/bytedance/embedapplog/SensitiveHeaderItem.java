/*
 * Writes into the header, under one key and through HeaderManager.putIfNotEmpty, whatever
 * GoogleAdIdHelper returns for the stored context and config.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds "google_aid", the advertising id, when one is known.
 */
class SensitiveHeaderItem extends BaseHeaderProvider {
    private final Context context;
    private final Config config;

    SensitiveHeaderItem(Context context, Config config) {
        super(true, false);
        this.context = context;
        this.config = config;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        HeaderManager.putIfNotEmpty(header, "google_aid", GoogleAdIdHelper.getAdId(context, config));
        // Load returns true whether or not an id came back.
        return true;
    }
}
