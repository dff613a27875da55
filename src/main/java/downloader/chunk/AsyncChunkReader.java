/*
 * A background task reads the stream into fixed-size segments while the caller takes filled
 * segments and hands emptied ones back, so reading overlaps with processing. Segments cycle
 * through two linked queues: pending holds empty buffers waiting to be filled (guarded by
 * pendingLock), and ready holds filled buffers (guarded by readyLock). Each side detaches a whole
 * queue at once and drains it from a private list: spare for the reader, readCache for the
 * consumer. Segments are created only while fewer than maxChunks exist; after that the reader
 * waits for offer. A size of -1 marks end of stream, and after it, an error or close, take
 * rethrows through rethrowReaderError.
 */
package downloader.chunk;

import android.os.Process;

import androidx.annotation.Nullable;

import downloader.ipc.DownloadUtils;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.segment.Segment;
import com.ss.android.socialbase.downloader.segment.ClosedQueueException;

import java.io.InputStream;
import java.util.concurrent.Future;

public class AsyncChunkReader implements ChunkReader {
    private final InputStream source;
    private final int chunkSize;
    private final int maxChunks;
    private @Nullable Segment readCache;
    private @Nullable Segment readyHead, readyTail;
    private @Nullable Segment spare;
    private final Object pendingLock = new Object();
    private @Nullable Segment pendingHead, pendingTail;
    private final Object readyLock = new Object();
    private int allocated;
    private volatile boolean closed;
    private volatile boolean finished;
    private volatile Throwable error;
    private volatile Future readerTask;
    public AsyncChunkReader(InputStream inputStream, int chunkSize, int maxChunks) throws Throwable {
        this.source = inputStream;
        this.chunkSize = chunkSize;
        // maxChunks is clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
        if (maxChunks < 1) {
            maxChunks = 1;
        } else if (maxChunks > 64) {
            maxChunks = 64;
        }
        this.maxChunks = maxChunks;
        // Reading starts in the constructor, so the first segment may already be filling before
        // take is called.
        startReader();
    }

    private void startReader() throws Throwable {
        readerTask = DownloadComponentManager.getChunkExecutor().submit(readerLoop);
    }

    private final Runnable readerLoop = new Runnable() {
        @Override
        public void run() {
            Segment seg;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    seg = takePending();
                    // read may fill fewer than chunkSize bytes, and size records that count. The
                    // -1 end-of-stream result is queued too, so the consumer sees it as an end
                    // marker.
                    seg.size = source.read(seg.buffer);
                    addReady(seg);
                    if (seg.size == -1) {
                        break;
                    }
                } catch (Throwable e) {
                    // This also catches the ClosedQueueException that takePending throws after
                    // close; rethrowReaderError maps it to code 1068.
                    error = e;
                    e.printStackTrace();
                    break;
                }
            }
            // finished is set under readyLock with notify to wake a consumer blocked in takeReady.
            // That consumer checks finished only when ready is empty, so it drains the queued
            // segments before getting the error.
            synchronized (readyLock) {
                finished = true;
                readyLock.notify();
            }
            DownloadUtils.closeQuietly(source);
        }
    };

    private void addPending(Segment seg) {
        synchronized (pendingLock) {
            if (pendingTail == null) {
                pendingHead = pendingTail = seg;
                // Notify fires only on the empty-to-non-empty transition, because the reader waits
                // only after finding the queue empty.
                pendingLock.notify();
            } else {
                pendingTail.next = seg;
                pendingTail = seg;
            }
        }
    }

    private void addReady(Segment seg) {
        synchronized (readyLock) {
            if (readyTail == null) {
                readyHead = readyTail = seg;
                readyLock.notify();
            } else {
                readyTail.next = seg;
                readyTail = seg;
            }
        }
    }

    private Segment takePending() throws ClosedQueueException, InterruptedException {
        // spare is touched only by the reader thread, so it needs no lock; the closed check still
        // stops the reader between segments.
        Segment seg = spare;
        if (seg != null) {
            if (closed) {
                throw new ClosedQueueException("");
            }
            spare = seg.next;
            seg.next = null;
            return seg;
        }
        synchronized (pendingLock) {
            if (closed) {
                throw new ClosedQueueException("");
            }
            seg = pendingHead;
            // allocate new segments until the limit is reached, then wait for returned ones
            if (seg != null || allocated >= maxChunks) {
                while (seg == null) {
                    pendingLock.wait();
                    if (closed) {
                        throw new ClosedQueueException("");
                    }
                    seg = pendingHead;
                }
                // The whole pending list is detached: the head is returned and the rest kept in
                // spare, so later calls skip the lock until spare runs out.
                spare = seg.next;
                pendingHead = null;
                pendingTail = null;
                seg.next = null;
                return seg;
            } else {
                allocated++;
                return new Segment(chunkSize);
            }
        }
    }

    private Segment takeReady() throws BaseException, InterruptedException {
        Segment seg = readCache;
        if (seg != null) {
            readCache = seg.next;
            seg.next = null;
            return seg;
        }
        synchronized (readyLock) {
            seg = readyHead;
            while (seg == null) {
                if (finished) {
                    // Reached only when ready is empty and the reader has stopped; it always
                    // throws.
                    rethrowReaderError();
                }
                readyLock.wait();
                seg = readyHead;
            }
            // grab all segments
            readCache = seg.next;
            readyTail = null;
            readyHead = null;
            seg.next = null;
            return seg;
        }
    }

    /**
     * A close maps to code 1068 and other reader errors go through DownloadUtils. With no error,
     * the reader ended normally after -1, and a further take gets code 1069.
     */
    private void rethrowReaderError() throws BaseException {
        Throwable error = this.error;
        if (error != null) {
            if (error instanceof ClosedQueueException) {
                throw new BaseException(1068, "async reader closed!");
            }
            DownloadUtils.rethrowAsBaseException(error, "async_read");
        }
        throw new BaseException(1069, "async reader terminated!");
    }

    @Override
    public void offer(Segment seg) {
        addPending(seg);
    }

    @Override
    public Segment take() throws BaseException, InterruptedException {
        return takeReady();
    }

    @Override
    public void close() {
        synchronized (pendingLock) {
            closed = true;
            // Wakes a reader blocked in pendingLock.wait so it throws ClosedQueueException;
            // cancel(true) may also interrupt a blocked read.
            pendingLock.notify();
        }
        Future task = readerTask;
        if (task != null) {
            try {
                task.cancel(true);
            } catch (Throwable ignored) {
            }
            readerTask = null;
        }
    }
}
