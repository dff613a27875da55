/*
 * Runs on its own thread as a download worker: it keeps asking the dispatcher for a segment, opens
 * a ranged HTTP connection for it, reads the body into pooled buffers and passes them to a
 * per-segment handler. Control flows from run through downloadSegment, which calls executeSegment
 * (createConnection, checkResponse, onTaskStart) and then readSegment, retrying failed attempts
 * within a budget. Other threads steer the worker with close, reconnect and updateEndOffset. These
 * set volatile flags that the read loop checks between reads, and they close the connection so
 * that a blocked read fails. Progress is curSegmentReadOffset minus segmentStart, read under the
 * dispatcher's lock.
 */
package com.ss.android.socialbase.downloader.segment;

import app.downloader.sdk.core.common.network.HostIpConnection;
import sdk.download.core.engine.common.network.Response2;
import sdk.download.core.common.base.setting.DownloadSettings;

import app.downloader.sdk.core.common.monitor.DownloadCallbacks;
import app.downloader.log.DownloaderLogger;

import android.text.TextUtils;
import android.util.Log;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadException;
import com.ss.android.socialbase.downloader.exception.ContentLengthException;
import com.ss.android.socialbase.downloader.exception.ResponseCodeException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpResponse;
import com.ss.android.socialbase.downloader.model.KeyValuePair;

import downloader.ipc.DownloadUtils;
import downloader.ipc.SpeedCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class SegmentReader implements Runnable {
    /**
     * Identifies this worker in log lines and is sent to the server as the Thread-Index header.
     */
    final int threadIndex;
    /**
     * Supplies the url, ip and main-url flag for each connection; switchChunk replaces it.
     */
    SegmentChunk chunk;

    private final DownloadInfo downloadInfo;
    private final IDownloadEngine dispatcher;
    private final ISegmentPool bufferPool;
    private final DownloadSettings settings;

    private final List<Segment2> segments = new ArrayList<>();

    /**
     * Upper bound for retryCount. It is the backup-url or main-url retry count from downloadInfo,
     * chosen by chunk.isMainUrl.
     */
    private int maxRetryCount;

    /**
     * Counts chunk switches over the worker's whole life; switchChunk refuses after 30.
     */
    private int switchCount;
    private Future future;
    private Thread thread;
    private boolean finished;
    private boolean paused;

    private volatile boolean closed;
    /**
     * Set by close, reconnect and updateEndOffset. The read loop only inspects closed,
     * reconnecting and newEndOffset when this is set.
     */
    private volatile boolean interruptPending;
    private long segmentStart;
    private volatile long segmentEnd;
    private volatile long downloadedBytes;
    volatile long connectStartTime;
    /**
     * True only for reconnect(true); makes the next failure escape as ReconnectException so run
     * fetches a new segment instead of retrying this one.
     */
    private volatile boolean forceReconnect;
    volatile long connectEndTime;
    private BaseException failedException;
    volatile long readStartTime;
    volatile long readEndTime;
    private long lastStartTime;
    private SpeedCalculator progressTracker;
    private HttpResponse response;
    private Response2 connection;
    /**
     * Set at most once per downloadSegment after an SSL failure; createConnection then swaps https
     * for http in the url.
     */
    private boolean httpsFallback;
    private volatile boolean reconnecting;
    /**
     * Pending inclusive end requested by updateEndOffset; 0 means no change is pending.
     */
    private volatile long newEndOffset;
    /**
     * Absolute offset just past the last byte handed to the handler; -1 means no segment is being
     * counted.
     */
    private volatile long curSegmentReadOffset = -1;
    private int retryCount;
    /**
     * Counts ReconnectExceptions across all segments; run stops after 50.
     */
    private int applyRetryCount;
    String url;
    String ip;
    String hostRealIp;

    SegmentReader(DownloadInfo downloadInfo, IDownloadEngine dispatcher, ISegmentPool bufferPool, SegmentChunk chunk, int index) {
        this.downloadInfo = downloadInfo;
        this.dispatcher = dispatcher;
        this.bufferPool = bufferPool;
        this.settings = DownloadSettings.obtain(downloadInfo.getDownloadSetting());
        this.chunk = chunk;
        this.threadIndex = index;
    }

    /**
     * Consumes the pending end and resets it to 0 so it is applied once. A non-positive value
     * means the range is unbounded, so Long.MAX_VALUE is returned.
     */
    private long takeNewEndOffset() {
        long result = newEndOffset;
        newEndOffset = 0L;
        if (result <= 0L) {
            result = Long.MAX_VALUE;
        }
        return result;
    }

    /**
     * Resets the retry budget. Called on every new attempt, chunk switch and https fallback, so
     * each gets the full count.
     */
    private void updateRetryLimit() {
        maxRetryCount = !this.chunk.isMainUrl ?
                downloadInfo.getBackUpUrlRetryCount() : downloadInfo.getRetryCount();
        retryCount = 0;
    }

    /**
     * Returns -1 until createConnection has created a tracker.
     */
    long queryProgress(long start, long end) {
        SpeedCalculator tracker = progressTracker;
        if (tracker == null) {
            return -1L;
        }
        return tracker.getSpeed(start, end);
    }

    /**
     * Moves the in-flight segment's bytes into the running total and the chunk. Resetting
     * curSegmentReadOffset to -1 makes getSegmentProgress return 0, so getDownloadedBytes does not
     * count the same bytes twice. It holds the same dispatcher lock as the readers.
     */
    void flushDownloadedBytes() {
        SegmentChunk chunk = this.chunk;
        try {
            synchronized (dispatcher) {
                long progress = getSegmentProgress();
                if (progress > 0L) {
                    downloadedBytes += progress;
                    chunk.addBytes(progress);
                }
                curSegmentReadOffset = -1L;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flags are set under this object's lock, matching the synchronized check in the read loop.
     * Closing the connection and interrupting the thread unblock a pending read, so the failure
     * reaches downloadSegment's catch, which sees reconnecting.
     */
    public void reconnect(boolean immediate) {
        DownloaderLogger.info("SegmentReader", "reconnect: threadIndex = " + threadIndex);
        synchronized (this) {
            forceReconnect = immediate;
            reconnecting = true;
            interruptPending = true;
        }
        closeConnection();
        Thread t = thread;
        if (t != null) {
            try {
                Log.i("SegmentReader", "reconnect: t.interrupt threadIndex = " + threadIndex);
                t.interrupt();
            } catch (Throwable ignored) {
            }
        }
    }

    void setFuture(Future future) {
        this.future = future;
    }

    /**
     * Accepts a positive end that does not exceed the current end, or any value when the current
     * end is unbounded (<= 0). Example: old end 999 accepts 499 but rejects 1500 and also rejects
     * 0.
     */
    public boolean updateEndOffset(long end) {
        long oldEnd = this.segmentEnd;
        if (end > 0L || oldEnd <= 0L) {
            if (end <= oldEnd || oldEnd <= 0L) {
                this.newEndOffset = end;
                interruptPending = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves this worker's registration from the old chunk to the new one and resets the retry
     * budget; refuses once 30 switches have happened.
     */
    boolean switchChunk(SegmentChunk newChunk) {
        if (switchCount < 30) {
            switchCount += 1;
            SegmentChunk oldChunk = this.chunk;
            if (oldChunk != null) {
                oldChunk.removeReader(this);
            }
            newChunk.addReader(this);
            this.chunk = newChunk;
            updateRetryLimit();
            return true;
        }
        return false;
    }

    /**
     * Cancels, then ends, the connection and swallows errors. The field is left set.
     */
    private void closeConnection() {
        Response2 connection = this.connection;
        if (connection != null) {
            try {
                DownloaderLogger.info("SegmentReader", "closeConnection: thread = " + threadIndex);
                connection.cancel();
                connection.end();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs after every attempt. It keeps the attempt's start time in lastStartTime, which
     * createConnection uses to decide whether to monitor the next connection.
     */
    private void resetState() {
        lastStartTime = connectStartTime;
        connectStartTime = -1L;
        connectEndTime = -1L;
        readStartTime = -1L;
        readEndTime = -1L;
        closeConnection();
    }

    /**
     * A non-range response is allowed only when the segment starts at offset 0 or below and the
     * response is a full one. Example: a segment resuming at 500 that gets a non-range reply fails
     * with error 1004 (message "1").
     */
    private void checkResponse(Segment2 segment, HttpResponse response) throws BaseException {
        if (!response.isRangeResponse()) {
            if (segment.getCurrentOffset() <= 0L) {
                DownloaderLogger.error("SegmentReader",
                        "parseHttpResponse: segment.getCurrentOffset = " + segment.getCurrentOffset());
                if (!response.isFullResponse()) {
                    throw new ResponseCodeException(1004, response.responseCode,
                            "2: response code error : " + response.responseCode + " segment=" + segment);
                }
            } else {
                throw new ResponseCodeException(1004, response.responseCode,
                        "1: response code error : " + response.responseCode + " segment=" + segment);
            }
        }
    }

    /**
     * Returns true once a segment is fully read. It returns false when closed or when retries and
     * the https fallback are exhausted, and it throws ReconnectException for a forced reconnect.
     */
    private boolean downloadSegment(Segment2 segment) throws BaseException {
        resetForAttempt();
        while (true) {
            try {
                executeSegment(segment);
                readSegment(segment);
                return true;
            } catch (ReconnectException reconnect) {
                failedException = reconnect;
                throw reconnect;
            } catch (Throwable e) {
                DownloaderLogger.error("SegmentReader",
                        "download: e = " + e + ", threadIndex = " + threadIndex
                                + ", reconnect = " + reconnecting + ", closed = " + closed);
                if (!closed) {
                    // A requested reconnect is not counted as a failure; the same segment is tried
                    // again unless the reconnect was forced.
                    if (reconnecting) {
                        reconnecting = false;
                        try {
                            // Clears the interrupt set by reconnect so it does not abort the next
                            // connection attempt.
                            Thread.interrupted();
                        } catch (Throwable ie) {
                            ie.printStackTrace();
                        }
                        if (forceReconnect) {
                            forceReconnect = false;
                            throw new ReconnectException(5, "download");
                        }
                        continue;
                    }
                    e.printStackTrace();
                    BaseException downloadException = null;
                    if (e instanceof BaseException) {
                        downloadException = (BaseException) e;
                    } else {
                        try {
                            // rethrowAsBaseException throws, so the catch captures the converted
                            // exception.
                            DownloadUtils.rethrowAsBaseException(e, "download");
                        } catch (BaseException be) {
                            downloadException = be;
                        }
                    }
                    // Retries the same segment as long as handleDownloadFailed allows it.
                    if (downloadException != null && handleDownloadFailed(segment, downloadException)) {
                        continue;
                    }
                    return false;
                }
                return false;
            } finally {
                // Runs after success too, so every attempt's connection is closed and its timings
                // reset.
                resetState();
            }
        }
    }

    private void resetForAttempt() {
        httpsFallback = false;
        updateRetryLimit();
    }

    /**
     * The connection must exist before its response is validated. The dispatcher hears of the
     * start only after the response is accepted, and only then is the chunk's failure mark
     * cleared.
     */
    private void executeSegment(Segment2 segment) throws BaseException, DownloadException {
        createConnection(segment);
        checkResponse(segment, response);
        dispatcher.onTaskStart(this, segment, chunk, response);
        chunk.clearFailed();
    }

    private void readSegment(Segment2 segment) throws BaseException {
        ISegmentPool bufferPool = this.bufferPool;
        SegmentHandler handler = null;
        Segment segment2 = null;
        readStartTime = System.currentTimeMillis();
        InputStream in = null;
        // start is the segment's absolute first offset; current always points just past the last
        // byte accepted.
        long start = segment.getCurrentOffset();
        long current = start;
        try {
            in = connection.getInputStream();
            if (in == null) {
                throw new BaseException(1042, new IOException("inputStream is null"));
            }
            long contentLength = response.getContentLength();
            // A zero length is an error, while a negative (unknown) length is allowed and leaves
            // the range open.
            if (contentLength == 0L) {
                throw new ContentLengthException(1004,
                        "the content-length is 0, contentLength = " + contentLength);
            }
            // A small first read proves the stream delivers data before a handler is created. The
            // flags are checked afterwards because a reconnect may have arrived during the read.
            segment2 = readProbe(bufferPool, in);
            if (reconnecting || closed) {
                throw new ClosedQueueException("probe");
            }
            dispatcher.onTaskResume(this, segment);
            handler = dispatcher.createSegmentQueue(this, segment);

            // expectedEnd is inclusive. Example: start 1000 with content length 500 gives 1499.
            long expectedEnd = segment.getEndOffset();
            if (expectedEnd <= 0L) {
                if (contentLength > 0L) {
                    expectedEnd = start + contentLength - 1L;
                } else {
                    expectedEnd = Long.MAX_VALUE;
                }
            }

            // Clamp the probe data to the end of the requested range.
            int bytesRead = segment2.size;
            current = start + (long) bytesRead;
            // Example: start 1000, expectedEnd 1099, probe of 1024 bytes gives current 2024. The
            // overshoot is 924, so current becomes 1100 and the probe keeps 100 bytes.
            if (current > expectedEnd && current > (expectedEnd + 1L)) {
                long overshoot = current - (expectedEnd + 1L);
                current = expectedEnd + 1L;
                segment2.size = (int) (((long) bytesRead) - overshoot);
            }
            // Published before the write so progress queries already count these bytes.
            curSegmentReadOffset = current;
            handler.write(segment2);

            while (true) {
                segment2 = null;
                if (interruptPending) {
                    // Clearing the flag and testing closed/reconnecting under the same lock used
                    // by close and reconnect means a request that arrives meanwhile sets
                    // interruptPending again rather than being lost.
                    synchronized (this) {
                        interruptPending = false;
                        if (reconnecting || closed) {
                            throw new ClosedQueueException("loopAndRead");
                        }
                    }
                    if (newEndOffset != 0L) {
                        DownloaderLogger.info("SegmentReader",
                                "loopAndRead:  change readEnd = " + expectedEnd
                                        + ", segmentNewEndOffset = " + newEndOffset
                                        + ", segment = " + segment);
                        expectedEnd = takeNewEndOffset();
                        // Already-written bytes cannot be taken back, so the loop just stops at
                        // the new end. Example: current 2000 with new end 1499 logs 500 redundant
                        // bytes and sets current to 1500.
                        if (current > expectedEnd) {
                            long redundant = current - (expectedEnd + 1L);
                            if (redundant > 0L) {
                                DownloaderLogger.error("SegmentReader",
                                        "loopAndRead: redundant = " + redundant);
                            }
                            current = expectedEnd + 1L;
                            curSegmentReadOffset = current;
                            break;
                        }
                    }
                }

                // Each read uses a fresh pooled buffer because the handler takes ownership of
                // every written one.
                segment2 = bufferPool.clearAll();
                int bytesRead2 = in.read(segment2.buffer);
                segment2.size = bytesRead2;
                // End of stream is passed on as a size -1 buffer. Clearing handler stops the
                // finally block from sending a second end marker.
                if (bytesRead2 == -1) {
                    handler.write(segment2);
                    segment2 = null;
                    handler = null;
                    break;
                }

                long nextRead = current + (long) bytesRead2;
                // Example: current 1400, 200 bytes read, expectedEnd 1499 gives nextRead 1600. The
                // overshoot of 100 leaves 100 bytes and current 1500.
                if (nextRead <= expectedEnd) {
                    current = nextRead;
                } else {
                    // The range end was reached; drop the bytes beyond it.
                    if (nextRead > expectedEnd + 1L) {
                        long overshoot2 = nextRead - (expectedEnd + 1L);
                        current = expectedEnd + 1L;
                        segment2.size = (int) (((long) bytesRead2) - overshoot2);
                    } else {
                        current = nextRead;
                    }
                    curSegmentReadOffset = current;
                    handler.write(segment2);
                    segment2 = null;
                    DownloaderLogger.info("SegmentReader",
                            "loopAndRead: bytesRead = " + (current - start)
                                    + ", url = " + chunk.url);
                    break;
                }

                curSegmentReadOffset = current;
                handler.write(segment2);
                segment2 = null;
            }

            // A bounded range whose stream ended early is an error. Example: range [1000, 1499]
            // ending at current 1400 throws 1051.
            if (expectedEnd > 0L && expectedEnd != Long.MAX_VALUE && current <= expectedEnd) {
                throw new BaseException(1051,
                        String.format("range[%d, %d] , but readCurrent[%d] , readStart[%d]",
                                start, expectedEnd, current, start));
            }
        } catch (BaseException e) {
            // Kept for the monitor call in finally and for run's failure log.
            failedException = e;
            throw e;
        } catch (Throwable e) {
            DownloaderLogger.error("SegmentReader",
                    "loopAndRead: " + e + ",stack = " + android.util.Log.getStackTraceString(e));
            e.printStackTrace();
            try {
                // Converts any other throwable; the converted exception is recorded and rethrown.
                DownloadUtils.rethrowAsBaseException(e, "loopAndRead");
            } catch (BaseException be) {
                failedException = be;
                throw be;
            }
        } finally {
            // Cleanup order: the dispatcher is told the task finished and the stream is closed,
            // then an open handler gets a size -1 end marker, reusing any buffer still held.
            dispatcher.onTaskFinish(this, segment);
            DownloadUtils.closeQuietly(in);
            // Signal the end of data to the handler.
            if (handler != null) {
                try {
                    if (segment2 == null) {
                        segment2 = bufferPool.clearAll();
                    }
                    segment2.size = -1;
                    handler.write(segment2);
                    segment2 = null;
                } catch (Throwable ignored) {
                }
            }

            // A buffer that was never handed to the handler goes back to the pool.
            if (segment2 != null) {
                bufferPool.enqueue(segment2);
            }

            readEndTime = System.currentTimeMillis();
            long bytesRead = current - start;
            // Only attempts that read bytes are reported, along with whether they stopped because
            // of close or reconnect.
            if (bytesRead > 0L) {
                DownloadCallbacks.monitorSegmentRead(settings, downloadInfo, url, ip, hostRealIp,
                        closed || reconnecting, connection, failedException, bytesRead,
                        TimeUnit.MILLISECONDS.toNanos(readEndTime - readStartTime));
            }
        }
    }

    /**
     * Reads at most 1024 bytes; an empty stream fails with 1073. The buffer returns to the pool
     * only on failure, including an IOException, because bytesRead is still -1 then; on success
     * the caller owns it.
     */
    private Segment readProbe(ISegmentPool bufferPool, InputStream inputStream)
            throws InterruptedException, BaseException, IOException {
        Segment probe = bufferPool.clearAll();
        int probeSize = Math.min(probe.buffer.length, 1024);
        int bytesRead = -1;
        try {
            bytesRead = inputStream.read(probe.buffer, 0, probeSize);
            if (bytesRead == -1) {
                throw new BaseException(1073, "probe");
            }
            probe.size = bytesRead;
            return probe;
        } finally {
            if (bytesRead == -1) {
                bufferPool.enqueue(probe);
            }
        }
    }

    /**
     * Completed bytes plus the in-flight segment's bytes, read under the dispatcher lock.
     */
    public long getDownloadedBytes() {
        synchronized (dispatcher) {
            return downloadedBytes + getSegmentProgress();
        }
    }

    /**
     * Samples are added only while a segment is active (offset >= 0) and a tracker exists.
     */
    void markProgress(long reuseOffset) {
        long offset = curSegmentReadOffset;
        SpeedCalculator tracker = progressTracker;
        if (offset < 0) {
            return;
        }
        if (tracker != null) {
            Log.i("SegmentReader", "markProgress: curSegmentReadOffset = " + offset
                    + ", threadIndex = " + threadIndex);
            tracker.addSample(offset, reuseOffset);
        }
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Example: start 1000 and read offset 1500 give 500. It is 0 after flushDownloadedBytes sets
     * the offset to -1.
     */
    public long getSegmentProgress() {
        synchronized (dispatcher) {
            long readOffset = curSegmentReadOffset;
            long segmentStartOffset = this.segmentStart;
            if (segmentStartOffset >= 0L && readOffset > segmentStartOffset) {
                return readOffset - segmentStartOffset;
            }
            return 0L;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public long getCurSegmentReadOffset() {
        return curSegmentReadOffset;
    }

    long getSegmentStartOffset() {
        return segmentStart;
    }

    /**
     * The future is cleared before being cancelled with interruption, so a second close does not
     * cancel it again.
     */
    public void close() {
        DownloaderLogger.info("SegmentReader", "close: threadIndex = " + threadIndex);
        synchronized (this) {
            closed = true;
            interruptPending = true;
        }
        closeConnection();
        Future localFuture = future;
        if (localFuture != null) {
            future = null;
            try {
                localFuture.cancel(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void reconnectQuietly() {
        reconnect(false);
    }

    /**
     * Allowed only for SSL errors on an https url when downloadInfo permits it, and once per
     * downloadSegment. It also resets the retry budget for the http attempts.
     */
    private boolean tryHttpsFallback(BaseException baseException) {
        if (DownloadUtils.isSslError(baseException)) {
            String url = chunk.url;
            if (TextUtils.isEmpty(url) || !url.startsWith("https")) {
                return false;
            }
            if (downloadInfo.isNeedHttpsToHttpRetry()) {
                if (httpsFallback) {
                    return false;
                }
                httpsFallback = true;
                updateRetryLimit();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Marks the chunk failed and reports the counts, then allows a retry while retryCount is below
     * the limit. Example: a limit of 3 gives up to four attempts before the https fallback is
     * tried. Otherwise it reports the error and returns false.
     */
    private boolean handleDownloadFailed(Segment2 segment, BaseException baseException) {
        DownloaderLogger.error("SegmentReader",
                "handleDownloadFailed:  e = " + baseException
                        + ", curRetryCount = " + retryCount
                        + ", retryCount = " + maxRetryCount);
        failedException = baseException;
        chunk.markFailed();
        dispatcher.onTaskProgress(this, chunk, segment, baseException, retryCount, maxRetryCount);
        if (retryCount < maxRetryCount) {
            retryCount += 1;
            return true;
        }
        if (tryHttpsFallback(baseException)) {
            return true;
        }
        dispatcher.onTaskError(this, chunk, segment, baseException);
        return false;
    }

    boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        // Lowers this thread to background priority.
        android.os.Process.setThreadPriority(10);
        try {
            // Stored so reconnect can interrupt this thread; cleared when run ends.
            thread = Thread.currentThread();
            dispatcher.onTaskPause(this);
            chunk.addReader(this);

            while (true) {
                // A null segment means the dispatcher has nothing left for this worker.
                Segment2 segment = dispatcher.createTaskRecord(this, chunk);
                if (segment == null) {
                    DownloaderLogger.info("SegmentReader",
                            "no more segment, thread_index = " + threadIndex);
                    break;
                }
                try {
                    // Successful segments are kept; a failed one ends the worker.
                    if (downloadSegment(segment)) {
                        segments.add(segment);
                    } else {
                        if (!closed) {
                            DownloaderLogger.error("SegmentReader",
                                    "download segment failed, segment = " + segment
                                            + ", thread_index = " + threadIndex
                                            + ", failedException = " + failedException);
                        }
                        break;
                    }
                } catch (ReconnectException reconnect) {
                    // A forced reconnect leads to a fresh segment request, up to 50 times over the
                    // worker's life.
                    if (applyRetryCount < 50) {
                        applyRetryCount += 1;
                    } else {
                        DownloaderLogger.error("SegmentReader",
                                "segment apply failed " + applyRetryCount
                                        + "times, thread_index = " + threadIndex);
                        break;
                    }
                } finally {
                    // Called for every segment whatever the outcome.
                    dispatcher.onTaskCancel(this, segment);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Unregisters and notifies the dispatcher even when the loop ended by an exception.
            try {
                chunk.removeReader(this);
                dispatcher.onTaskStop(this);
            } catch (Throwable ignored) {
            }
            thread = null;
        }
    }

    /**
     * Records the connect timing and resets progress tracking to the segment's current offset,
     * then opens the ranged request. It stores the connection before the closed check so the
     * caller's cleanup can close it.
     */
    private void createConnection(Segment2 segment) throws BaseException {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            connectEndTime = 0L;
            connectStartTime = currentTimeMillis;
            // segmentStart and curSegmentReadOffset start equal, so progress begins at 0, and each
            // connection gets a new speed tracker.
            long received = segmentStart = segment.getCurrentOffset();
            segmentEnd = segment.getEndOffset();
            curSegmentReadOffset = received;
            progressTracker = new SpeedCalculator();
            // The Range header runs from the resume offset to the segment end; the index headers
            // identify the segment and worker.
            List<KeyValuePair> headers = DownloadUtils.addRangeHeaders(downloadInfo.getChunkList(),
                    downloadInfo.getETag(), received, segmentEnd);
            headers.add(new KeyValuePair("Segment-Index",
                    String.valueOf(segment.getIndex())));
            headers.add(new KeyValuePair("Thread-Index",
                    String.valueOf(threadIndex)));
            DownloadUtils.addThrottleHeader(headers, downloadInfo);

            String targetUrl = this.chunk.url;
            // Only the first occurrence of "https" is replaced, which for an https url is its
            // scheme.
            if (httpsFallback) {
                if (!TextUtils.isEmpty(targetUrl) && targetUrl.startsWith("https")) {
                    targetUrl = targetUrl.replaceFirst("https", "http");
                }
            }
            String targetIp = this.chunk.ip;
            DownloaderLogger.info("SegmentReader",
                    "createConnectionBegin: url = " + targetUrl
                            + ", ip = " + targetIp
                            + ", segment = " + segment
                            + ", threadIndex = " + threadIndex);
            this.url = targetUrl;
            this.ip = targetIp;

            // Connection monitoring is requested only when more than 3000 ms have passed since the
            // previous attempt began and the monitor setting is positive.
            Response2 conn = DownloadComponentManager.executeDownloadWithHostIp(
                    downloadInfo.isUseDefaultHttpService(), downloadInfo.getId(), targetUrl, targetIp, headers, 0,
                    currentTimeMillis - lastStartTime > 3000L &&
                            settings.optInt("monitor_download_connect") > 0,
                    downloadInfo);
            if (conn == null) {
                throw new BaseException(1022,
                        new IOException("download can't continue, chunk connection is null"));
            }
            connection = conn;
            response = new HttpResponse(targetUrl, conn);
            // A close during connecting aborts here; the connection is already stored so
            // resetState can close it.
            if (closed) {
                throw new ClosedQueueException("createConn");
            }
            if (conn instanceof HostIpConnection) {
                hostRealIp = ((HostIpConnection) conn).getHostRealIp();
            }

            Log.i("SegmentReader",
                    "createConnectionSuccess: url = " + targetUrl
                            + ", ip = " + targetIp
                            + ", hostRealIp = " + hostRealIp
                            + ", threadIndex = " + threadIndex);
        } catch (BaseException baseException) {
            throw baseException;
        } catch (Throwable t) {
            // rethrowAsBaseException throws, so nothing else follows on this path.
            DownloadUtils.rethrowAsBaseException(t, "createConn");
        } finally {
            // Set on success and failure alike, ending the connect timing.
            connectEndTime = System.currentTimeMillis();
        }
    }
}
