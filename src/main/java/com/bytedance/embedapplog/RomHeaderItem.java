/*
 * Writes two fields of android.os.Build into the device header through
 * HeaderManager.putIfNotEmpty, and load returns true on every call.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the rom's display name and incremental version.
 */
class RomHeaderItem extends BaseHeaderProvider {

    RomHeaderItem(Context context) {
        super(true, false);
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        HeaderManager.putIfNotEmpty(header, "rom", Build.DISPLAY);
        HeaderManager.putIfNotEmpty(header, "rom_version", Build.VERSION.INCREMENTAL);
        // The result is the same whether or not either key was written.
        return true;
    }
}
