package com.ss.android.socialbase.appdownloader;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Hooks a host hands to AppDownloader. */
public interface AppDownloadDepends {
    /** Told before a download the SDK stops is deleted. */
    interface DeleteHandler {
        void onDelete(DownloadInfo info);
    }
}
