package com.ss.android.downloadlib.clean;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;

/** The three parts of one ad download, kept under its id. */
public class DownloadBundle {
    public final long downloadId;
    public final TaskInfo taskInfo;
    public final AdEvent downloadConfig;
    public final DownloadFlags marketOptions;

    public DownloadBundle(long downloadId, TaskInfo taskInfo, AdEvent downloadConfig, DownloadFlags marketOptions) {
        this.downloadId = downloadId;
        this.taskInfo = taskInfo;
        this.downloadConfig = downloadConfig;
        this.marketOptions = marketOptions;
    }

    /** True when the id is set and all three parts are present. */
    public boolean isValid() {
        return downloadId > 0 && taskInfo != null && downloadConfig != null && marketOptions != null;
    }
}
