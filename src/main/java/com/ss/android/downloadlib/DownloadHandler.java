package com.ss.android.downloadlib;

import com.ss.android.socialbase.appdownloader.AppDownloadUtils;
import com.ss.android.socialbase.appdownloader.UnknownSourceInstallQueue;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.aidl.depend.DownloadListener;

/** Hears every app download and hands a finished APK to the install queue. */
public class DownloadHandler implements DownloadListener {
    @Override
    public void onSuccess(DownloadInfo info) {
        if (info != null && AppDownloadUtils.APK_MIME.equals(info.getMimeType())) {
            UnknownSourceInstallQueue.getInstance().install(DownloadComponentManager.getAppContext(), info.getId(), false);
        }
    }
}
