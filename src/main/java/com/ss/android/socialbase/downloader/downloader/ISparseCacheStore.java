/*
 * Extends DownloadDao with a restore call taking info and chunk arrays plus a CompletionCallback,
 * and a current-bytes update. SqlDownloadCacheService hands out an implementation as its binder
 * when it is one.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.util.SparseArray;

import app.download.sqlite.CompletionCallback;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

public interface ISparseCacheStore extends DownloadDao {

    void notifyRestore(SparseArray<DownloadInfo> infoArray, SparseArray<List<DownloadChunk>> chunkArray, CompletionCallback restoreCallback);

    void updateCurBytes(int id, long curBytes);
}
