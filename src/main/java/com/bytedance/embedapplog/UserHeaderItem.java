/*
 * Writes the user unique id that Config holds into the device header through
 * HeaderManager.putIfNotEmpty; load returns true whatever the id is.
 */
package com.bytedance.embedapplog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the stored user_unique_id, when there is one.
 */
class UserHeaderItem extends BaseHeaderProvider {
    private final Config config;

    UserHeaderItem(Config config) {
        super(true, false);
        this.config = config;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        HeaderManager.putIfNotEmpty(header, "user_unique_id", config.getUserUniqueId());
        return true;
    }
}
