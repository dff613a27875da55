package com.ss.android.downloadlib.clean.space;

import android.content.Context;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.socialbase.appdownloader.AppDownloadUtils;

import java.io.File;

/** The quiet clean: the app's cache, the downloader's temp files and, when allowed, old APKs. */
public class SpaceCleaner {
    public static void cleanDownloadCache() {
        Context context = AppContextHolder.getContext();
        if (context != null) {
            delete(context.getCacheDir(), null);
        }
    }

    public static void cleanTempFiles() {
        delete(new File(AppDownloadUtils.getDefaultDownloadDir()), ".tmp");
    }

    public static void cleanApkFiles(Context context) {
        delete(new File(AppDownloadUtils.getDefaultDownloadDir()), ".apk");
    }

    /** Deletes the plain files in dir, those ending with suffix when one is given. */
    private static void delete(File dir, String suffix) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && (suffix == null || file.getName().endsWith(suffix))) {
                file.delete();
            }
        }
    }
}
