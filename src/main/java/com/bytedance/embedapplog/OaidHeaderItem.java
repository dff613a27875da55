package com.bytedance.embedapplog;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds "oaid", the OAID fields, once they are known; until then the item stays pending.
 */
class OaidHeaderItem extends BaseHeaderProvider {

    OaidHeaderItem(Context context, Config config) {
        super(true, false);
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        Map<String, String> oaid = OaidHelper.getOaid(0);
        if (oaid == null) {
            return false;
        }
        header.put("oaid", new JSONObject(oaid));
        return true;
    }
}
