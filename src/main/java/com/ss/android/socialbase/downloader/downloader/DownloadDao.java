/*
 * Persistence contract for download records, their chunk lists and segment maps, keyed by task id;
 * the status setters hand back a DownloadInfo. The task handler writes through it as a download
 * moves along: pending on start, total bytes and ETag on connect, completed once progress reaches
 * the total, then succeeded, segment removal and chunk removal at the end.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.segment.Segment2;

import java.util.List;
import java.util.Map;

public interface DownloadDao {
    void updateChunkIndex(int id, int progress, int step, int total);

    void saveDownloadInfo(DownloadInfo info);

    DownloadInfo findInfoById(int id);

    /**
     * The handler calls this before it reports a chunk failure or a file error, so the stored
     * record changes before listeners are told.
     */
    DownloadInfo setStatusFinished(int id);

    DownloadInfo setStatusPending(int id);

    List<DownloadInfo> findInfosByName(String name);

    void saveChunks(int id, List<DownloadChunk> chunks);

    void updateChunkOffset(int id, int index, long bytes);

    void updateChunkOffsetByHost(int id, int index, int offset, long size);

    DownloadInfo setStatusRetryWait(int id);

    void updateChunks(int id, List<DownloadChunk> chunks);

    boolean hasChunkRecords(int id);

    void saveChunk(DownloadChunk chunk);

    Map<Long, Segment2> getSegments(int id);

    void deleteChunks(int id);

    List<Segment2> getSegmentList(int id);

    DownloadInfo setStatusSucceeded(int id, long bytes);

    DownloadInfo setStatusStopped(int id, long total);

    DownloadInfo updateTotalBytesAndEtag(int id, long bytes, String value_1, String value_2);

    /**
     * When this throws SQLiteException, the handler falls back to isInfoPresent instead of
     * propagating the failure.
     */
    DownloadInfo setStatusError(int id, long bytes);

    void addChunk(DownloadChunk chunk);

    boolean saveSegments(int id, Map<Long, Segment2> segments);

    DownloadInfo updateChunkCount(int id, int index);

    DownloadInfo setStatusCompleted(int id, long bytes);

    boolean updateDownloadInfo(DownloadInfo info);

    List<DownloadInfo> findInfosByUrl(String url);

    void clearAll();

    List<DownloadInfo> findInfosByPath(String path);

    DownloadInfo findInfoByIndex(int id);

    boolean hasAnyInfo();

    List<DownloadInfo> findInfosByTag(String tag);

    List<DownloadChunk> getChunks(int id);

    boolean isEmpty();

    /**
     * On completion it is called before deleteChunks, and after setStatusSucceeded with the
     * total.
     */
    void deleteSegments(int id);

    boolean isInfoPresent(int id);

    /** Removes the task's info, chunks and segments. */
    boolean clearDownloadData(int id);
}
