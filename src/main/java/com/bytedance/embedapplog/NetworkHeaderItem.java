/*
 * Header item that sets "access" from the active network: "wifi" when that network is connected
 * Wi-Fi, "mobile" for any other connected type, and "none" otherwise.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds "access", the current network: "wifi", "mobile" or "none"; read again on every load.
 */
class NetworkHeaderItem extends BaseHeaderProvider {
    private final Context context;

    NetworkHeaderItem(Context context) {
        super(true, true);
        this.context = context;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both leave access as
        // "none".
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        String access = "none";
        if (info != null && info.isConnected()) {
            // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
            access = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
        header.put("access", access);
        // Always succeeds, so this item is never left pending.
        return true;
    }
}
