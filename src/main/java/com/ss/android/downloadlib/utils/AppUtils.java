/*
 * Cancels, through DownloadHandlerManager, every download in the downloader's data cache that is
 * tagged with the APK MIME type and belongs to the given package.
 */
package com.ss.android.downloadlib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.AppDownloadUtils;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public class AppUtils {
    /** Deletes the APK downloads of a package. */
    public static void clearTask(Context context, String packageName) {
        // A null or empty package name cancels nothing.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        for (DownloadInfo info : DownloadComponentManager.getDownloadDataCache().findInfosByTag(AppDownloadUtils.APK_MIME)) {
            // Calling equals on the argument, which is never null here, makes an entry with a null
            // package name a plain mismatch.
            if (packageName.equals(info.getPackageName())) {
                DownloadHandlerManager.getInstance().cancelDownload(info.getId());
            }
        }
    }
}
