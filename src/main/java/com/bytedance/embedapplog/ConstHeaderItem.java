package com.bytedance.embedapplog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the fields that never change: the os.
 */
class ConstHeaderItem extends BaseHeaderProvider {

    ConstHeaderItem() {
        super(false, false);
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        header.put("os", "Android");
        return true;
    }
}
