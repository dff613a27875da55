package com.ss.android.downloadlib;

import android.content.Context;

/** The host hook that gives AppDownloader the context DownloadSdk started with. */
class DownloaderContextHandler {
    final Context context;

    DownloaderContextHandler(Context context) {
        this.context = context;
    }
}
