package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

import com.ss.android.socialbase.downloader.downloader.DownloadHandlerManager;

/** Deletes the download of an ad's record: stops it and removes its file. */
class DownloadDeleter {
    static void delete(DownloadModel model) {
        DownloadHandlerManager.getInstance().cancelDownload(model.getDownloadId());
    }
}
