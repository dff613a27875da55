package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

/**
 * Stand-in for the Huawei HMS SDK (not served; HMS Core can't be had): the app's push token per
 * scope, kept in the app's preferences.
 */
public class HmsInstanceId {

    private final SharedPreferences prefs;

    private HmsInstanceId(Context context) {
        prefs = context.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) {
        String token = prefs.getString(scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(scope, token).apply();
        }
        return token;
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException(907135000, "app id is empty");
        }
        prefs.edit().remove(scope).apply();
    }
}
