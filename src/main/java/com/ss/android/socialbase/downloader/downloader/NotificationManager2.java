package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

/** The host's notification side: which unfinished tasks it shows, and resuming them at start. */
public interface NotificationManager2 {
    List<String> getUnfinishedTaskKeys();

    void resumeTasks(List<DownloadInfo> infos, int reason);
}
