/*
 * Static helpers for app downloads: closing a screen once, picking and creating the default
 * download directory, and folding engine status codes into coarse categories.
 */
package com.ss.android.socialbase.appdownloader;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import java.io.File;

public class AppDownloadUtils {
    public static final String APK_MIME = "application/vnd.android.package-archive";

    public static void finishActivity(Activity activity) {
        // A null activity is ignored, and one already finishing is not finished a second time.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** The app's external download directory, or its files directory when there is none. */
    public static String getDefaultDownloadDir() {
        Context context = DownloadComponentManager.getAppContext();
        File external = context.getExternalFilesDir(null);
        // With external storage this is Environment.DIRECTORY_DOWNLOADS under the app's external
        // files directory; otherwise it is a downloads folder under the internal files directory.
        File dir = external != null ? new File(external, Environment.DIRECTORY_DOWNLOADS) : new File(context.getFilesDir(), "downloads");
        // The directory is created before its path is returned; mkdirs does nothing when it
        // already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** 1 running or finishing, 2 paused, 3 canceled, failed or done; 0 for the others. */
    public static int getStatusCategory(int status) {
        // For example, status -2 gives 2, and status 6 gives 0 because no case lists it.
        switch (status) {
            case 1: case 2: case 3: case 4: case 5: case 7: case 8: case 11:
                return 1;
            case -2:
                return 2;
            case -4: case -1: case -3:
                return 3;
            default:
                return 0;
        }
    }
}
