/*
 * Reads the screen metrics from the context's resources into the header. The item is optional and
 * is not reloaded.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the screen density and resolution ("height*width" in pixels).
 */
class DisplayHeaderItem extends BaseHeaderProvider {
    private final Context context;

    DisplayHeaderItem(Context context) {
        super(true, false);
        this.context = context;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        header.put("density_dpi", dm.densityDpi);
        // Height comes before width, so a screen 1080 pixels wide and 2400 tall gives "2400*1080".
        header.put("resolution", dm.heightPixels + "*" + dm.widthPixels);
        return true;
    }
}
