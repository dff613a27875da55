package com.ss.android.socialbase.downloader.downloader;

/** Decides into how many chunks a download of the given length is split. */
public interface ChunkCountCalculator {
    int calculateChunkCount(long totalBytes);
}
