package com.ss.android.socialbase.appdownloader;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Runs before a finished APK is installed; the install goes on once it calls proceed. */
public interface InstallInterceptor {
    void intercept(DownloadInfo info, InterceptCallback callback);
}
