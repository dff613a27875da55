package com.ss.android.downloadlib;

/**
 * Stand-in (the ad SDK is not part of this build). One of the host hooks DownloadSdk hands to
 * AppDownloader.init; it holds nothing here.
 */
class DownloaderConfigHandler {
}
