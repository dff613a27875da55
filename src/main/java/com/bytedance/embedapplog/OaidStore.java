package com.bytedance.embedapplog;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last OAID fetch across runs, as JSON in its own preferences file.
 */
final class OaidStore {
    private static final String KEY = "oaid";
    private final SharedPreferences prefs;

    OaidStore(Context context) {
        prefs = context.getSharedPreferences("embed_oaid", Context.MODE_PRIVATE);
    }

    /**
     * The stored fetch, or null when there is none or it can't be read.
     */
    OaidModel load() {
        String text = prefs.getString(KEY, null);
        if (text == null) {
            return null;
        }
        try {
            return OaidModel.fromJson(new JSONObject(text));
        } catch (JSONException e) {
            TeaLog.printError(e);
            return null;
        }
    }

    void save(OaidModel model) {
        prefs.edit().putString(KEY, model.toJson().toString()).apply();
    }
}
