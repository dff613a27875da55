package com.ss.android.socialbase.appdownloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;

/** Hands a finished APK download to the system installer. */
public class AppInstaller {
    /** 1 when the installer was started, 0 when the download is not a finished file. */
    public static int startInstall(Context context, int downloadId, boolean force) {
        DownloadInfo info = DownloadHandlerManager.getInstance().getDownloadInfo(downloadId);
        if (context == null || info == null || info.getStatus() != -3) {
            return 0;
        }
        File apk = new File(info.getSavePath(), info.getName());
        if (!apk.isFile()) {
            return 0;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ttdownloader.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, AppDownloadUtils.APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return 1;
    }

    /** Whether installs wait for a later moment; they never do here. */
    public static boolean shouldDeferInstall() {
        return false;
    }
}
