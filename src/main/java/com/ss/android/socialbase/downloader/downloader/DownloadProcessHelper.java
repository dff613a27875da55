package com.ss.android.socialbase.downloader.downloader;

/** Process-specific behaviour that a host app may hand in through the config. */
public interface DownloadProcessHelper {
}
