/*
 * Static JSON helpers: parse a long leniently, shallow-copy and combine JSONObjects key by key,
 * and test whether download settings enable the patch MIME type.
 */
package app.util.json;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.download.core.common.base.setting.DownloadSettings;

public class JsonUtils {




    /**
     * Reads the value as text and parses it, so a numeric 42 or the string "42" both give 42,
     * while a null object, a missing key or text such as "4.2" gives 0.
     */
    public static long getLong(JSONObject jsonObject, String key) {
        long value = 0;
        if (jsonObject == null) {
            return 0;
        }
        String str = jsonObject.optString(key);
        try {
            value = Long.valueOf(str);
        } catch (NumberFormatException e) {
        }



        return value;
    }

    @NonNull
    public static JSONObject copyOf(JSONObject jsonObject) {
        // Never null: a null source leaves the fresh empty object as the result.
        return merge(jsonObject, new JSONObject());
    }

    /**
     * Copies each top-level key of the first object into the second, overwriting collisions, and
     * returns the second; if either is null the second is returned unchanged. Values are shared
     * rather than deep-copied, and an exception stops the loop, leaving a partial merge.
     */
    public static JSONObject merge(JSONObject jsonObject, JSONObject jsonObject2) {
        if (jsonObject == null || jsonObject2 == null) {
            return jsonObject2;
        }
        try {
            Iterator<String> sourceKeyIterator = jsonObject.keys();
            while (sourceKeyIterator.hasNext()) {
                String key = sourceKeyIterator.next();
                jsonObject2.put(key, jsonObject.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject2;
    }

    @NonNull
    public static JSONObject mergeAll(JSONObject... params) {
        JSONObject jsonObject= new JSONObject();
        if (params == null || params.length == 0) {
            return jsonObject;
        }
        for (JSONObject destJsonObject : params) {
            if (destJsonObject != null) {
                merge(destJsonObject, jsonObject);
            }
        }
        return jsonObject;
    }



    /**
     * The option defaults to 1, so a settings object lacking the key still lets the MIME
     * comparison run.
     */
    public static boolean isTtPatchType(DownloadSettings downloadSettings, String file) {
        if (downloadSettings == null || downloadSettings.optInt("apk_update_handler_enable", 1) != 1) {
            return false;
        }
        return "application/ttpatch".equals(file);
    }
}
