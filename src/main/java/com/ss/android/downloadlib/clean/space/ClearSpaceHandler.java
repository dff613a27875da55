package com.ss.android.downloadlib.clean.space;

import downloader.sdk.app.common.core.depend.RetryPolicy;

/** The disk-space handler of one download, set when clear_space_use_disk_handler is 1. */
public class ClearSpaceHandler implements RetryPolicy {
    private int downloadId;

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }
}
