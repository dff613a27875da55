/*
 * Header item that writes the language and region of the first locale in the app's current
 * resource configuration, each only when non-empty.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the language and region of the app's configuration.
 */
class LocaleHeaderItem extends BaseHeaderProvider {
    private final Context context;

    LocaleHeaderItem(Context context) {
        super(true, false);
        this.context = context;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        // getLocales() needs API 24 or later; index 0 is the preferred locale.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        HeaderManager.putIfNotEmpty(header, "language", locale.getLanguage());
        HeaderManager.putIfNotEmpty(header, "region", locale.getCountry());
        // Always true, so this item never stays pending.
        return true;
    }
}
