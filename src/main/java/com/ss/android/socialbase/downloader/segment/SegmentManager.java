package com.ss.android.socialbase.downloader.segment;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import downloader.watchdog.DownloadCallback;

/**
 * Segment mode of one task: the file is split into one segment per connection, a SegmentReader
 * per connection reads its segment's range into the SegmentQueue, and the calling thread writes
 * the queue through a MultiSegmentWriter, which persists each segment's written offset. A reader
 * whose connection fails reconnects from the written offset while its retries last; then it gives
 * the segment up and the next free reader takes it over from there.
 */
public class SegmentManager implements IDownloadEngine {
    private final DownloadInfo downloadInfo;
    private final DownloadDao dao;
    private final int threadCount;
    private final SegmentQueue queue;
    private final MultiSegmentWriter writer;
    private final SegmentChunk chunk;
    /* sorted by start offset, covering the file without gaps */
    private final List<Segment2> segments = new ArrayList<>();
    private final List<SegmentReader> readers = new ArrayList<>();
    private int runningReaders;
    /* no segment is handed out any more */
    private volatile boolean closed;
    /* paused or canceled */
    private volatile boolean stopped;
    private volatile BaseException failure;

    public SegmentManager(DownloadInfo info, DownloadCallback callback, int threadCount) {
        this.downloadInfo = info;
        this.dao = DownloadComponentManager.getDownloadDataCache();
        this.threadCount = Math.max(threadCount, 1);
        this.queue = new SegmentQueue(this.threadCount * 16, DownloadComponentManager.getBufferSize());
        this.writer = new MultiSegmentWriter(info, callback, queue);
        this.chunk = new SegmentChunk(info.getUrl(), true);
    }

    /** Whether the task has persisted segments and a temp file to resume from. */
    public static boolean hasSegments(DownloadInfo info) {
        List<Segment2> saved = DownloadComponentManager.getDownloadDataCache().getSegmentList(info.getId());
        return saved != null && !saved.isEmpty() && new File(info.getTempPath(), info.getTempName()).exists();
    }

    /**
     * Reads the segments not yet written and returns once the file is whole, or once paused or
     * canceled. Throws the writer's failure, or the last reader's when a segment stays unread.
     */
    public void download() throws BaseException {
        ExecutorService executor = DownloadComponentManager.getChunkExecutor();
        synchronized (this) {
            if (closed) {
                return;
            }
            loadSegments(downloadInfo.getTotalBytes());
            int unread = 0;
            for (Segment2 segment : segments) {
                if (!isRead(segment)) {
                    unread++;
                }
            }
            for (int i = 0; i < Math.min(threadCount, unread); i++) {
                readers.add(new SegmentReader(downloadInfo, this, queue, chunk, i));
            }
            runningReaders = readers.size();
            if (runningReaders == 0) {
                queue.close();
            }
            for (SegmentReader reader : readers) {
                reader.setFuture(executor.submit(reader));
            }
        }
        try {
            writer.loopAndWrite(queue);
        } catch (ClosedQueueException e) {
            // every reader has ended and the queue is drained
        } finally {
            close();
        }
        if (stopped) {
            return;
        }
        for (Segment2 segment : segments) {
            if (segment.getCurrentOffset() <= segment.getEndOffset()) {
                throw failure != null ? failure : new SegmentException(1070, "segment not read: " + segment);
            }
        }
    }

    public void pause() {
        stopped = true;
        close();
        writer.pause();
    }

    public void cancel() {
        stopped = true;
        close();
        writer.cancel();
    }

    private void close() {
        List<SegmentReader> started;
        synchronized (this) {
            closed = true;
            notifyAll();
            started = new ArrayList<>(readers);
        }
        for (SegmentReader reader : started) {
            reader.close();
        }
        queue.close();
    }

    /**
     * Persisted segments are taken when they cover the file from 0 to its last byte; otherwise
     * the file is split again into threadCount equal parts, the last one taking the remainder.
     * The segments are saved at once, so a segment not yet started is resumed too, and the
     * task's byte count restarts from what they hold.
     */
    private void loadSegments(long total) {
        List<Segment2> saved = hasSegments(downloadInfo) ? dao.getSegmentList(downloadInfo.getId()) : null;
        if (saved != null) {
            List<Segment2> copies = new ArrayList<>();
            for (Segment2 segment : saved) {
                copies.add(new Segment2(segment));
            }
            Collections.sort(copies, (a, b) -> Long.compare(a.getStartOffset(), b.getStartOffset()));
            long next = 0;
            for (Segment2 segment : copies) {
                next = segment.getStartOffset() == next ? segment.getEndOffset() + 1 : -1;
            }
            if (next == total) {
                segments.addAll(copies);
            }
        }
        if (segments.isEmpty()) {
            int count = (int) Math.min(threadCount, total);
            long size = total / count;
            for (int i = 0; i < count; i++) {
                segments.add(new Segment2(i * size, i == count - 1 ? total - 1 : (i + 1) * size - 1));
            }
        }
        Map<Long, Segment2> persisted = new HashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            Segment2 segment = segments.get(i);
            segment.setIndex(i);
            persisted.put(segment.getStartOffset(), new Segment2(segment));
        }
        dao.saveSegments(downloadInfo.getId(), persisted);
        downloadInfo.updateCurBytes(SegmentProgress.mergedDownloadedBytes(segments), true);
    }

    private static boolean isRead(Segment2 segment) {
        return segment.getReadOffset() > segment.getEndOffset();
    }

    /**
     * Data already read for the segment may still be queued: waits until it is written, so a
     * new connection for the segment starts where its written data ends.
     */
    private void awaitWritten(Segment2 segment, long readOffset) {
        while (!closed && segment.getCurrentOffset() < readOffset) {
            waitQuietly(10);
        }
    }

    private void waitQuietly(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException ignored) {
            // a closing reader is interrupted; the callers check closed
        }
    }

    /**
     * The first unread segment that no reader holds. While every unread segment is held, waits
     * for one to be given up; returns null once all are read or the manager is closed.
     */
    @Override
    public synchronized Segment2 createTaskRecord(SegmentReader reader, SegmentChunk chunk) {
        while (!closed) {
            boolean unread = false;
            for (Segment2 segment : segments) {
                if (isRead(segment)) {
                    continue;
                }
                unread = true;
                if (segment.getHoldCount() == 0) {
                    long readOffset = segment.getReadOffset();
                    segment.owner = reader;
                    segment.increaseHoldCount();
                    awaitWritten(segment, readOffset);
                    return closed ? null : segment;
                }
            }
            if (!unread) {
                return null;
            }
            waitQuietly(0);
        }
        return null;
    }

    @Override
    public synchronized SegmentHandler createSegmentQueue(SegmentReader reader, Segment2 taskRecord) throws BaseException {
        if (closed) {
            throw new ClosedQueueException("createSegmentQueue");
        }
        SegmentWriteTask task = new SegmentWriteTask(downloadInfo, queue, taskRecord);
        writer.addQueuedTask(task);
        return task.getHandler();
    }

    /** A failed connection of the reader: its retry reconnects from the written offset. */
    @Override
    public synchronized void onTaskProgress(SegmentReader reader, SegmentChunk task, Segment2 taskRecord,
                                            BaseException cause, int startOffset, int endOffset) {
        awaitWritten(taskRecord, reader.getCurSegmentReadOffset());
    }

    /** The reader gives its segment up; the failure is kept in case no reader can finish it. */
    @Override
    public synchronized void onTaskError(SegmentReader reader, SegmentChunk task, Segment2 taskRecord, BaseException cause) {
        failure = cause;
    }

    /** One read of the segment ended: how far it got stays with the segment. */
    @Override
    public void onTaskFinish(SegmentReader reader, Segment2 taskRecord) {
        taskRecord.setReadOffset(reader.getCurSegmentReadOffset());
    }

    /** The reader is done with the segment, read or not: another reader may take it. */
    @Override
    public synchronized void onTaskCancel(SegmentReader reader, Segment2 taskRecord) {
        reader.flushDownloadedBytes();
        taskRecord.owner = null;
        taskRecord.decreaseHoldCount();
        notifyAll();
    }

    /** The last reader to end closes the queue, which ends the writer once it is drained. */
    @Override
    public synchronized void onTaskStop(SegmentReader reader) {
        if (--runningReaders == 0) {
            queue.close();
        }
        notifyAll();
    }

    /** A reader's thread has started; it is counted from its submission. */
    @Override
    public void onTaskPause(SegmentReader reader) {
    }

    /** Connected and the response accepted; nothing to check beyond the reader's own checks. */
    @Override
    public void onTaskStart(SegmentReader reader, Segment2 taskRecord, SegmentChunk task, HttpResponse response) {
    }

    /** The first bytes arrived; the write task is created next. */
    @Override
    public void onTaskResume(SegmentReader reader, Segment2 taskRecord) {
    }
}
