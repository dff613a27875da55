/*
 * A header provider that puts the "mc" value from the init config's sensitive-info provider into
 * the header when it is non-empty; it always returns true, so a missing value never blocks
 * loading.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class McHeaderItem extends BaseHeaderProvider {
    private final Context context;
    private final Config config;

    McHeaderItem(Context context, Config config) {

        super(true, false);
        this.context = context;
        this.config = config;
    }

    @Override
    protected boolean load(JSONObject js) throws JSONException {
        String mic = "";
        if (AppLog.getInitConfig() != null) {
            mic = AppLog.getInitConfig().getSensitiveInfoProvider().getMc();
        }
        if (!TextUtils.isEmpty(mic)) {

            js.put("mc", mic);
        }
        return true;
    }
}
