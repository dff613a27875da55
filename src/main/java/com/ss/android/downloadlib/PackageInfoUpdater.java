/*
 * Copies the link mode from the matching model onto the DownloadInfo before an install, then lets
 * the install proceed.
 */
package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

import com.ss.android.downloadlib.clean.ModelManager;
import com.ss.android.socialbase.appdownloader.InstallInterceptor;
import com.ss.android.socialbase.appdownloader.InterceptCallback;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public class PackageInfoUpdater implements InstallInterceptor {

    @Override
    public void intercept(DownloadInfo info, InterceptCallback callback) {
        if (info != null) {
            DownloadModel model = ModelManager.getInstance().findModel(info);
            if (model != null) {
                info.setLinkMode(model.getLinkMode());
            }
        }
        // Proceeds even when info or the model is null, so an unmatched download is never held
        // back here.
        if (callback != null) {
            callback.proceed();
        }
    }
}
