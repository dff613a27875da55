package com.ss.android.downloadlib;

/** One of the host hooks DownloadSdk hands to AppDownloader.init; it holds nothing here. */
class DownloaderConfigHandler {
}
