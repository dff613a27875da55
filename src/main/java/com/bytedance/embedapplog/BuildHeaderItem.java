/*
 * Copies the platform's Build constants into the header.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the os version and the device model, brand and maker.
 */
class BuildHeaderItem extends BaseHeaderProvider {

    BuildHeaderItem(Context context) {
        // Required and not reloaded. Build values do not change while the process runs, so the
        // true from the first load stays correct.
        super(false, false);
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        header.put("os_version", Build.VERSION.RELEASE);
        // os_api is the integer API level, for example 30, while os_version is the release string.
        header.put("os_api", Build.VERSION.SDK_INT);
        header.put("device_model", Build.MODEL);
        header.put("device_brand", Build.BRAND);
        header.put("device_manufacturer", Build.MANUFACTURER);
        return true;
    }
}
