package com.ss.android.downloadlib.utils;

import android.text.TextUtils;

/** The file name an ad download is saved under. */
public class DownloadUrlBuilder {
    /** The app's name, or the ad id without one; with ".apk" for an app. */
    public static String buildUrl(String id, String appName, boolean isApp, String modelType) {
        return (TextUtils.isEmpty(appName) ? id : appName) + (isApp ? ".apk" : "");
    }
}
