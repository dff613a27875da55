package com.ss.android.downloadlib.clean;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.AppDownloadConfig;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import download.model.TaskInfo;

/** App-store links of ad downloads, and the hand-over of a download to AppDownloader. */
public class MarketHelper {
    private static final String MARKET = "market://details?id=";

    /** Starts the download the config describes; the download id, 0 when none started. */
    public static int startDownload(DownloadBundle bundle, boolean appDownload, AppDownloadConfig config) {
        return AppDownloader.getInstance().addDownloadTask(config);
    }

    public static String getMarketUrl(DownloadInfo info) {
        return info == null || TextUtils.isEmpty(info.getPackageName()) ? null : MARKET + info.getPackageName();
    }

    /** True when an app store on the device can show the package. */
    public static boolean isMarketAvailable(String packageName) {
        Context context = AppContextHolder.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET + packageName));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** A task whose download URL is an app-store link. */
    public static boolean isMarketModel(TaskInfo info) {
        return info != null && info.getDownloadUrl() != null && info.getDownloadUrl().startsWith("market://");
    }

    /** Ad downloads report their file status. */
    public static boolean isReportEnabled(TaskInfo info) {
        return info != null && info.isAd();
    }
}
