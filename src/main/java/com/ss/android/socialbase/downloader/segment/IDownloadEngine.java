/*
 * Declares the callbacks a segmented download engine receives from each SegmentReader: start with
 * an HttpResponse, progress with an offset range, errors, pause, stop, resume, cancel and finish.
 * It also builds the per-reader Segment2 record and the SegmentHandler that data moves through;
 * start, resume and queue creation may fail with BaseException.
 */
package com.ss.android.socialbase.downloader.segment;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.model.HttpResponse;

interface IDownloadEngine {

    /**
     * onTaskProgress carries a BaseException as well as the start and end offsets, so progress
     * reports can travel with an error.
     */
    void onTaskProgress(SegmentReader reader, SegmentChunk task, Segment2 taskRecord, BaseException cause, int startOffset, int endOffset);

    void onTaskError(SegmentReader reader, SegmentChunk task, Segment2 taskRecord, BaseException cause);

    void onTaskStart(SegmentReader reader, Segment2 taskRecord, SegmentChunk task, HttpResponse response) throws BaseException, DownloadException;

    void onTaskPause(SegmentReader reader);

    void onTaskStop(SegmentReader reader);

    void onTaskResume(SegmentReader reader, Segment2 taskRecord) throws BaseException;

    Segment2 createTaskRecord(SegmentReader reader, SegmentChunk task);

    void onTaskCancel(SegmentReader reader, Segment2 taskRecord);

    void onTaskFinish(SegmentReader reader, Segment2 taskRecord);

    /**
     * SegmentQueue implements SegmentHandler, so this factory can return one built for the given
     * reader and record.
     */
    SegmentHandler createSegmentQueue(SegmentReader reader, Segment2 taskRecord) throws BaseException;
}
