package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.segment.Segment2;

import java.util.List;
import java.util.Map;

/**
 * Storage calls keyed by download id. The handler ignores every return value.
 */
public interface DownloadDao {
    void updateProgress(int id, int progress, int step, int total);

    void saveDownloadInfo(DownloadInfo info);

    DownloadInfo findInfoById(int id);

    DownloadInfo findInfoByStatus(int id);

    DownloadInfo findLatestInfo(int id);

    List<DownloadInfo> findInfosByName(String name);

    void saveChunks(int id, List<DownloadChunk> chunks);

    void updateChunkBytes(int id, int index, long bytes);

    void updateChunkRange(int id, int index, int offset, long size);

    DownloadInfo findInfoByTaskId(int id);

    void updateChunks(int id, List<DownloadChunk> chunks);

    boolean hasChunkRecords(int id);

    void saveChunk(DownloadChunk chunk);

    Map<Long, Segment2> getSegments(int id);

    void deleteChunks(int id);

    List<Segment2> getSegmentList(int id);

    DownloadInfo findInfoByIdAndBytes(int id, long bytes);

    DownloadInfo findInfoByIdAndTotal(int id, long total);

    /**
     * onConnected passes total bytes, etag and file name in this order and ignores failures.
     */
    DownloadInfo createInfo(int id, long bytes, String value_1, String value_2);

    DownloadInfo findInfoBySize(int id, long bytes);

    void updateChunk(DownloadChunk chunk);

    boolean saveSegments(int id, Map<Long, Segment2> segments);

    DownloadInfo findInfoByGroup(int id, int index);

    DownloadInfo findInfoByGroupAndBytes(int id, long bytes);

    /**
     * Receives the whole DownloadInfo, including changes made by interceptors.
     */
    boolean insertInfo(DownloadInfo info);

    List<DownloadInfo> findInfosByUrl(String url);

    void clearAll();

    List<DownloadInfo> findInfosByPath(String path);

    DownloadInfo findInfoByIndex(int id);

    boolean hasAnyInfo();

    List<DownloadInfo> findInfosByTag(String tag);

    List<DownloadChunk> getChunks(int id);

    boolean isEmpty();

    /**
     * On completion it is called before deleteChunks, and after findInfoByIdAndBytes with the
     * total.
     */
    void removeInfo(int id);

    boolean isInfoPresent(int id);
}
