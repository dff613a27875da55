package com.ss.android.socialbase.downloader.downloader;

/** Gives the id of the download of a URL into a save path; the same pair gives the same id. */
public interface DownloadIdLookup {
    int getDownloadId(String url, String savePath);
}
