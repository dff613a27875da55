package com.ss.android.socialbase.downloader.downloader;

/** A download proxy that a host app may hand in through the config. */
public interface DownloadProxy {
}
