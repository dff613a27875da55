package com.ss.android.downloadlib;

import android.content.Context;

/**
 * Stand-in (the ad SDK is not part of this build). The host hook that gives AppDownloader the
 * context DownloadSdk started with.
 */
class DownloaderContextHandler {
    final Context context;

    DownloaderContextHandler(Context context) {
        this.context = context;
    }
}
