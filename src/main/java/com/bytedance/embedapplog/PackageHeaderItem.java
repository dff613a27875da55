/*
 * Header item that reads the app's own PackageInfo and writes the package name, the version name
 * when non-empty and the version code, then hands the header to the signature base class. If the
 * lookup fails, it logs the error and reports the item as not loaded.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the package, its version name and code, and through the base class the signature hash.
 */
class PackageHeaderItem extends SignatureHeaderProvider {
    private final Context context;

    PackageHeaderItem(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected boolean load(JSONObject header) throws JSONException {
        String packageName = context.getPackageName();
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            TeaLog.printError(e);
            // Returns before any put, so the header gains nothing from this item.
            return false;
        }
        header.put("package", packageName);
        HeaderManager.putIfNotEmpty(header, "app_version", pi.versionName);
        // versionCode is the int field, which is deprecated from API 28.
        header.put("version_code", pi.versionCode);
        // The result is the base's, so the item counts as loaded only when the signature part
        // loads too.
        return super.load(header);
    }
}
