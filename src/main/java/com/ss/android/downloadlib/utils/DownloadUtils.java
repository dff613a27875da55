package com.ss.android.downloadlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.clean.PackageStatus;
import com.ss.android.downloadlib.util.Logger;

import java.io.File;

import download.model.TaskInfo;

/** Helpers of the ad download library. */
public class DownloadUtils {
    private static final String TAG = "DownloadUtils";

    /** Whether the app is installed at versionCode or newer (versionName is only logged). */
    public static PackageStatus checkPackageStatus(String packageName, int versionCode, String versionName) {
        Context context = AppContextHolder.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return new PackageStatus(0);
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return new PackageStatus(info.versionCode >= versionCode ? 1 : 2);
        } catch (Exception e) {
            return new PackageStatus(0);
        }
    }

    public static String defaultIfEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Free bytes: 0 the internal data partition, any other value the external files directory. */
    public static long getAvailableSpaceBytes(int storage) {
        File dir = storage == 0 ? Environment.getDataDirectory() : AppContextHolder.getContext().getExternalFilesDir(null);
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A download for the app store: its ext value is 3. */
    public static boolean isMarketDownload(TaskInfo info) {
        return info != null && info.getExtValue() == 3L;
    }

    /** A download scheduled to retry in some minutes. */
    public static boolean isRetryWindowActive(int retryScheduleMinutes) {
        return retryScheduleMinutes > 0;
    }

    public static void logError(Throwable t) {
        Logger.log(TAG, "error", t);
    }

    public static void reportInvalidState() {
        Logger.log(TAG, "download model or id not valid", null);
    }

    /**
     * Tells the ad SDK's monitor that a task's state was handled. Monitoring only records, and
     * that monitor is not part of this build, so this is a no-op.
     */
    public static void resetTaskState() {
    }
}
