/*
 * Forwards each download event to DownloadTaskManager, passing the target file path where that
 * call takes one; a waiting download is reported as progress. When a download of APK type
 * succeeds, it also queues an install of that download id, using the app context from
 * DownloadComponentManager.
 */
package com.ss.android.downloadlib;

import com.ss.android.socialbase.appdownloader.AppDownloadUtils;
import com.ss.android.socialbase.appdownloader.UnknownSourceInstallQueue;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.aidl.depend.DownloadListener;

/**
 * Hears every app download: tells the host's callbacks (DownloadSdk.addListener) of its start,
 * progress, success and failure, and hands a finished APK to the install queue.
 */
public class DownloadHandler implements DownloadListener {
    @Override
    public void onStart(DownloadInfo info) {
        DownloadTaskManager.getInstance().notifyDownloadStart(info, info.getTargetFilePath());
    }

    @Override
    public void onWaiting(DownloadInfo info) {
        DownloadTaskManager.getInstance().notifyDownloadProgress(info);
    }

    @Override
    public void onError(DownloadInfo info, BaseException e) {
        DownloadTaskManager.getInstance().notifyDownloadFailed(info, e, info.getTargetFilePath());
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        // A null info is ignored, so neither the success call nor the install happens.
        if (info == null) {
            return;
        }
        DownloadTaskManager.getInstance().notifyDownloadSuccess(info, info.getTargetFilePath());
        // Only downloads whose MIME type equals APK_MIME go to the install queue; any other file
        // gets only the success call.
        if (AppDownloadUtils.APK_MIME.equals(info.getMimeType())) {
            UnknownSourceInstallQueue.getInstance().install(DownloadComponentManager.getAppContext(), info.getId(), false);
        }
    }
}
