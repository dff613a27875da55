package com.ss.android.downloadlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.clean.DownloadBundle;
import com.ss.android.downloadlib.clean.MarketHelper;

/** The app-store side of an ad download: opens the app's store page. */
public class DownloadInstaller {
    /** A store download is taken when a store can show the package, and opened there. */
    public static boolean installIfReady(DownloadBundle bundle) {
        return bundle.taskInfo != null && MarketHelper.isMarketAvailable(bundle.taskInfo.getPackageName())
                && openMarket(bundle, 0);
    }

    /** True when the store page was opened. */
    public static boolean openMarket(DownloadBundle bundle, int clickType) {
        Context context = AppContextHolder.getContext();
        String packageName = bundle.taskInfo == null ? null : bundle.taskInfo.getPackageName();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
