package com.bytedance.embedapplog;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * The engine's door to the OAID: the header asks it for the id map and the facade hands it the
 * listener. Behind it, OaidFetcher queries the provider for the device's maker.
 */
final class OaidHelper {
    private static volatile OaidFetcher fetcher;

    /**
     * Makes the fetcher and, on a device with a provider, starts its query at once, so the id is
     * there by the time the header loads.
     */
    static void init(Context context) {
        OaidFetcher oaidFetcher = new OaidFetcher(context);
        fetcher = oaidFetcher;
        oaidFetcher.getOaid(0);
    }

    /**
     * The OAID fields for the header, or null while none is known; waits up to timeoutMillis for
     * a query in progress.
     */
    static Map<String, String> getOaid(long timeoutMillis) {
        OaidFetcher oaidFetcher = fetcher;
        return oaidFetcher != null ? oaidFetcher.getOaid(timeoutMillis) : null;
    }

    static void setListener(OaidListener listener) {
        OaidFetcher.setListener(listener);
    }

    /**
     * The id inside the header's "oaid" object, or null.
     */
    static String getOaidId(JSONObject oaid) {
        return oaid != null ? oaid.optString("id", null) : null;
    }
}
