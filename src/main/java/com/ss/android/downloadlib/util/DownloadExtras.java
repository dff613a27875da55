package com.ss.android.downloadlib.util;

import org.json.JSONObject;

import download.model.TaskInfo;
import sdk.download.core.common.base.setting.DownloadSettings;

/** Per-download options read from the settings: storage and the clean-space rules. */
public class DownloadExtras {
    /** The task's own settings (its extras) over the global ones. */
    public static DownloadSettings getDownloadSettings(TaskInfo info) {
        return DownloadSettings.obtain(info == null ? null : info.getExtras());
    }

    public static JSONObject getExtras(TaskInfo info) {
        return info == null ? null : info.getExtras();
    }

    /** 0 asks for storage permission before a download; any other value starts at once. */
    public static int getStorageCheckMode(TaskInfo info) {
        return getDownloadSettings(info).optInt("storage_check_mode", 0);
    }

    /** 0 the default directory, 1 or 3 the external files directory, 2 or 4 the internal one. */
    public static int getStorageType(DownloadSettings settings) {
        return settings.optInt("download_dir_type", 0);
    }

    public static boolean isCleanSpaceEnabled(int id) {
        return DownloadSettings.obtain(id).optInt("clean_space_switch", 0) == 1;
    }

    public static boolean isCleanBeforeDownloadEnabled(int id) {
        return DownloadSettings.obtain(id).optInt("clean_space_before_download_switch", 0) == 1;
    }

    /** Whether the APK's size is fetched by a HEAD request when it is not known. */
    public static boolean isPreconnectEnabled(int id) {
        return DownloadSettings.obtain(id).optInt("clean_fetch_apk_head_switch", 0) == 1;
    }

    public static long getPreconnectTimeout(int id) {
        return DownloadSettings.obtain(id).optLong("clean_fetch_apk_head_time_out", 800L);
    }

    /** Bytes kept free besides the download. */
    public static long getReserveSize(int id) {
        return DownloadSettings.obtain(id).optLong("clean_space_reserve_bytes", 0L);
    }

    /** Extra room for unpacking, as a share of the APK's size. */
    public static double getSpaceCoefficient(int id) {
        try {
            return Double.parseDouble(DownloadSettings.obtain(id).optString("clean_space_coefficient", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean shouldCleanApkFiles(JSONObject extras) {
        return extras != null && extras.optInt("clean_apk_files", 0) == 1;
    }
}
