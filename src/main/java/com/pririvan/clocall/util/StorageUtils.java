/*
 * Provides storage helpers: a recursive delete, an image cache folder inside the app's cache area,
 * and the recording folder path under external storage or the data directory.
 */
package com.pririvan.clocall.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public final static String recordingFolder = "ToTalk_Recording";

    /**
     * Both roots are read once when the class loads, and getRecordingPath reuses them on every
     * call.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
    private static final String dataRoot = Environment.getDataDirectory().getPath();

    /**
     * Children are deleted before their directory, because a directory must be empty before it can
     * be deleted. Paths that do not exist are ignored, and delete results are not checked.
     */
    public static void deleteRecursive(String filepath) {
        File file = new File(filepath);
        if (file.exists()) {
            if (file.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            } else {
                String[] files = file.list();
                for (String f : files) {
                    deleteRecursive(filepath + File.separator + f);
                }
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }


    public static File getImageCacheDir(Context mContext) {
        String cachePath;
        // The external cache is chosen when storage is mounted or not removable;
        // getExternalCacheDir can still return null, and then the internal cache is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File cacheDir = mContext.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = mContext.getCacheDir();
            }
            cachePath = cacheDir.getPath();
        } else {
            cachePath = mContext.getCacheDir().getPath();
        }

        // The folder is created on demand; a mkdirs failure is not reported, so the returned
        // folder may not exist.
        File imgCache = new File(cachePath, "Img_Cache");
        if (!imgCache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imgCache.mkdirs();
        }

        return imgCache;
    }


    public static String getRecordingPath() {
        StringBuilder sb = new StringBuilder();
        // The result always ends with a separator, as in root + "/ToTalk_Recording/", so callers
        // can append a file name directly.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sb.append(externalStorageRoot);
        } else {
            sb.append(dataRoot);
        }
        sb.append(File.separator);
        sb.append(recordingFolder);
        sb.append(File.separator);
        return sb.toString();
    }


}
