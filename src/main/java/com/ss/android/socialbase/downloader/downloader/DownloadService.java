package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The running download service, which can take a task to restart. */
public interface DownloadService {
    void enqueue(DownloadInfo info, int delayType, int reason);
}
