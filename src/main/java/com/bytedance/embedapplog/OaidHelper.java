package com.bytedance.embedapplog;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * The engine's door to the OAID: the header asks it for the id map and the facade hands it the
 * listener. The fetch behind it (OaidFetcher and its providers) is left out of the build, so no
 * OAID is known: the header carries none and the listener is not called.
 */
final class OaidHelper {

    static void init(Context context) {
    }

    /**
     * The OAID fields for the header, or null while none is known.
     */
    static Map<String, String> getOaid(long timeoutMillis) {
        return null;
    }

    static void setListener(OaidListener listener) {
    }

    /**
     * The id inside the header's "oaid" object, or null.
     */
    static String getOaidId(JSONObject oaid) {
        return oaid != null ? oaid.optString("id", null) : null;
    }
}
