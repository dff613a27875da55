package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadIdLookup;

/** The id of a download is a hash of its URL and save path, so the same pair keeps its id. */
public class DefaultDownloadIdLookup implements DownloadIdLookup {
    @Override
    public int getDownloadId(String url, String savePath) {
        if (url == null || url.isEmpty()) {
            return 0;
        }
        int id = (url + "#" + savePath).hashCode();
        return id == 0 ? 1 : id;
    }
}
