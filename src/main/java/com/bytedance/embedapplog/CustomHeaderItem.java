/*
 * Reads the saved custom header text from Config and nests it in the header as a JSON object.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds "custom", the custom header saved by an earlier run.
 */
class CustomHeaderItem extends BaseHeaderProvider {
    private final Config config;

    CustomHeaderItem(Context context, Config config) {
        super(true, false);
        this.config = config;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        String custom = config.getHeaderCustom();
        // saveHeaderCustom stores "" for a null header, and this check skips that value.
        if (!TextUtils.isEmpty(custom)) {
            // Saved text that is not valid JSON throws a JSONException, which load passes on to
            // its caller.
            header.put("custom", new JSONObject(custom));
        }
        return true;
    }
}
