/*
 * Chunk-count policy that ignores the file size and always answers one chunk, so each download
 * uses a single connection.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator;

/**
 * 单连接下载策略
 * 始终使用单连接
 */
public class SingleConnectionPolicy implements ChunkCountCalculator {
    @Override
    public int calculateChunkCount(long totalBytes) {
        return 1; // 始终使用单线程
    }
}
