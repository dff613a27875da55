package downloader.watchdog;

import android.os.Handler;

import com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator;
import com.ss.android.socialbase.downloader.downloader.ChunkResponseHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.downloader.DownloadTaskHandler;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadStopException;
import com.ss.android.socialbase.downloader.exception.ResponseCodeException;
import com.ss.android.socialbase.downloader.exception.RetryAction;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.KeyValuePair;
import com.ss.android.socialbase.downloader.segment.SegmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

import downloader.ipc.DownloadUtils;
import downloader.network.Connection;
import sdk.download.core.engine.common.network.Response2;

/**
 * Downloads one task over one connection: connects with a Range from the bytes already written,
 * streams the body through a ChunkResponseHandler into the temp file, and publishes the task's
 * status through its DownloadTaskHandler (2 start, 3 connected, 4 progress, 5 retry, -1 error,
 * -2 pause, -3 success). Retries up to the task's retry count; pause and cancel stop the
 * transfer, and a canceled task's temp file and records are removed. In segment mode a
 * SegmentManager downloads the file over several connections instead; otherwise a file whose
 * chunk count is above 1 is downloaded by one ChunkDownloadRunnable per stored chunk.
 */
public class DownloadRunnable implements Runnable, DownloadCallback {
    private final DownloadTask task;
    private final DownloadInfo info;
    private final DownloadTaskHandler statusHandler;
    private final DownloadDao dao;
    private volatile boolean paused;
    private volatile boolean canceled;
    private volatile boolean alive = true;
    private volatile ChunkResponseHandler responseHandler;
    private volatile SegmentManager segmentManager;
    private final List<ChunkDownloadRunnable> chunkRunnables = new ArrayList<>();
    private final Queue<DownloadChunk> pendingChunks = new ConcurrentLinkedQueue<>();
    private volatile BaseException failure;
    private volatile WatchDog.Task watchdogTask;
    private Future future;
    private int retriesLeft;

    public DownloadRunnable(DownloadTask task, Handler handler) {
        this.task = task;
        this.info = task.getDownloadInfo();
        this.statusHandler = new DownloadTaskHandler(task, handler);
        this.dao = DownloadComponentManager.getDownloadDataCache();
    }

    /**
     * Called before the runnable is handed to its executor: takes over progress kept for the task
     * and marks it pending (1), so the engine counts it as downloading until it runs.
     */
    public void prepare() {
        DownloadInfo stored = dao.findInfoByIndex(info.getId());
        if (stored != null && stored != info && stored.getStatus() != -3) {
            info.updateFrom(stored, false);
        }
        info.setStatus(1);
        retriesLeft = info.getRetryCount();
        // Stored at once, so a queued task is found by queries and by a cancel before it runs.
        dao.updateDownloadInfo(info);
    }

    public int getTaskId() {
        return info.getId();
    }

    public DownloadTask getDownloadTask() {
        return task;
    }

    /** True until the task's run has ended or the task was paused or canceled. */
    public boolean isPaused() {
        return alive && !paused && !canceled;
    }

    public void pause() {
        paused = true;
        ChunkResponseHandler handler = responseHandler;
        if (handler != null) {
            handler.pause();
        }
        SegmentManager segments = segmentManager;
        if (segments != null) {
            segments.pause();
        }
        synchronized (chunkRunnables) {
            for (ChunkDownloadRunnable runnable : chunkRunnables) {
                runnable.pause();
            }
        }
    }

    /** The engine removes the task: stop and drop what was written. */
    public void prepareRemoval() {
        canceled = true;
        ChunkResponseHandler handler = responseHandler;
        if (handler != null) {
            handler.cancel();
        }
        SegmentManager segments = segmentManager;
        if (segments != null) {
            segments.cancel();
        }
        synchronized (chunkRunnables) {
            for (ChunkDownloadRunnable runnable : chunkRunnables) {
                runnable.cancel();
            }
        }
    }

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    public void updateProgress(long totalBytes) {
        info.setTotalBytes(totalBytes);
    }

    @Override
    public void run() {
        try {
            // A task canceled while it waited is not stored or started again.
            if (!canceled) {
                dao.updateDownloadInfo(info);
                statusHandler.onPaused();
            }
            info.setRunning(true);
            while (!paused && !canceled && failure == null) {
                try {
                    download();
                    break;
                } catch (BaseException e) {
                    if (paused || canceled) {
                        break;
                    }
                    if (prepareRetry(e, info.getCurBytes()) == RetryAction.RETURN) {
                        failure = e;
                    }
                }
            }
            finish();
        } finally {
            alive = false;
        }
    }

    private void finish() {
        if (canceled) {
            info.setRunning(false);
            DownloadUtils.deleteDownloadFiles(info, false);
            dao.clearDownloadData(info.getId());
            statusHandler.onCanceled();
        } else if (paused) {
            info.setRunning(false);
            statusHandler.onFileError();
        } else if (failure != null) {
            statusHandler.onError(failure);
        } else {
            statusHandler.onDownloadCompleted();
        }
    }

    private void download() throws BaseException {
        long offset = info.getCurBytes();
        if (offset > 0 && info.getTotalBytes() > 0 && SegmentManager.hasSegments(info)) {
            downloadSegments();
            return;
        }
        List<DownloadChunk> stored = dao.getChunks(info.getId());
        if (offset > 0 && info.getTotalBytes() > 0 && stored != null && stored.size() > 1
                && new File(info.getTempPath(), info.getTempName()).exists()) {
            downloadChunks(stored, null);
            return;
        }
        if (offset > 0 && !new File(info.getTempPath(), info.getTempName()).exists()) {
            offset = 0;
            info.updateCurBytes(0, true);
        }
        List<KeyValuePair> headers = DownloadUtils.addRangeHeaders(info.getChunkList(),
                offset > 0 ? info.getETag() : null, offset, 0);
        Response2 connection = null;
        try {
            connection = DownloadComponentManager.executeDownloadWithHostIp(true, info.getId(), info.getCurrentUrl(),
                    null, headers, 0, false, info);
            if (connection == null) {
                throw new BaseException(1022, "download can't continue, connection is null");
            }
            int code = connection.getResponseCode();
            if (!DownloadUtils.isPartialOrOkCode(code)) {
                throw new ResponseCodeException(1002, code, "Http response error , code is : " + code);
            }
            if (code == 200 && offset > 0) {
                offset = 0;
                info.updateCurBytes(0, true);
            }
            long length = DownloadUtils.getContentLength(connection);
            long total = code == 206
                    ? DownloadUtils.parseInstanceLength(connection.getResponseHeaderField("Content-Range")) : length;
            if (total <= 0 && length >= 0) {
                total = offset + length;
            }
            statusHandler.onConnected(total, connection.getResponseHeaderField("ETag"), null);
            if (code == 206 && offset == 0 && total > 0 && segmentCount(total) > 1) {
                connection.end();
                connection = null;
                downloadSegments();
                return;
            }
            if (code == 206 && offset == 0 && total > 0 && !info.isAllowSegmentConcurrent() && chunkCount(total) > 1) {
                downloadChunks(split(total, chunkCount(total)), connection);
                connection = null;
                return;
            }
            DownloadChunk chunk = new DownloadChunk.Builder(info.getId()).withStartOffset(0).withCurOffset(offset)
                    .withOldOffset(offset).withEndOffset(total > 0 ? total - 1 : 0).withChunkContentLen(length).build();
            responseHandler = new ChunkResponseHandler(info, info.getCurrentUrl(), connection, chunk, this);
            if (paused) {
                responseHandler.pause();
            } else if (canceled) {
                responseHandler.cancel();
            }
            responseHandler.download();
        } catch (BaseException e) {
            throw e;
        } catch (Throwable t) {
            DownloadUtils.rethrowAsBaseException(t, "download");
        } finally {
            if (connection != null) {
                connection.end();
            }
        }
    }

    /** The task's ChunkCountCalculator, else the configured one, gives the connections for the total. */
    private int chunkCount(long total) {
        ChunkCountCalculator calculator = task.getChunkCountCalculator();
        if (calculator == null) {
            calculator = DownloadComponentManager.getDownloadDbService();
        }
        return calculator.calculateChunkCount(total);
    }

    /** Segment mode: the task allows it and the chunk count is above 1. */
    private int segmentCount(long total) {
        return info.isAllowSegmentConcurrent() ? chunkCount(total) : 1;
    }

    /** Splits the file into count host chunks of equal size; the last one takes the remainder. */
    private List<DownloadChunk> split(long total, int count) {
        List<DownloadChunk> chunks = new ArrayList<>();
        long size = total / count;
        for (int i = 0; i < count; i++) {
            long start = i * size;
            long end = i == count - 1 ? total - 1 : start + size - 1;
            chunks.add(new DownloadChunk.Builder(info.getId()).withChunkIndex(i).withStartOffset(start)
                    .withCurOffset(start).withOldOffset(start).withEndOffset(end).withChunkContentLen(end - start + 1).build());
        }
        info.setChunkCount(count);
        dao.saveChunks(info.getId(), chunks);
        return chunks;
    }

    /**
     * Chunk mode: one ChunkDownloadRunnable for each chunk not yet read to its end, the first of
     * them on the connection already open. Each reads from its chunk's own offset, counted from
     * there, and the call returns when all have ended.
     */
    private void downloadChunks(List<DownloadChunk> chunks, Response2 connection) {
        for (DownloadChunk chunk : chunks) {
            if (chunk.getCurOffset() <= chunk.getEndOffset()) {
                chunk.setChunkContentLen(chunk.getEndOffset() - chunk.getCurOffset() + 1);
                chunk.updateOldOffset();
                pendingChunks.add(chunk);
            }
        }
        List<ChunkDownloadRunnable> started = new ArrayList<>();
        synchronized (chunkRunnables) {
            for (DownloadChunk chunk; (chunk = pendingChunks.poll()) != null; connection = null) {
                ChunkDownloadRunnable runnable = new ChunkDownloadRunnable(chunk, task, connection, this);
                if (paused) {
                    runnable.pause();
                } else if (canceled) {
                    runnable.cancel();
                }
                chunkRunnables.add(runnable);
                started.add(runnable);
            }
        }
        if (connection != null) {
            connection.end();
        }
        for (ChunkDownloadRunnable runnable : started) {
            DownloadComponentManager.getChunkExecutor().execute(runnable);
        }
        synchronized (chunkRunnables) {
            while (!chunkRunnables.isEmpty()) {
                try {
                    chunkRunnables.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void downloadSegments() throws BaseException {
        segmentManager = new SegmentManager(info, this, segmentCount(info.getTotalBytes()));
        if (paused) {
            segmentManager.pause();
        } else if (canceled) {
            segmentManager.cancel();
        }
        segmentManager.download();
    }

    @Override
    public boolean onProgress(int bytes) {
        return statusHandler.onBytesRead(bytes);
    }

    @Override
    public void onProgress(String url, Connection conn, long curBytes) throws BaseException {
        if (paused || canceled) {
            throw new DownloadStopException();
        }
    }

    @Override
    public void onComplete(Connection connection) {
        if (connection != null) {
            connection.cancel();
        }
    }

    @Override
    public void onError(BaseException e) {
        failure = e;
    }

    @Override
    public void onFailed(BaseException e) {
        failure = e;
    }

    @Override
    public boolean hasSpace(long totalBytes) throws BaseException {
        return DownloadUtils.getAvailableSpace(info.getTempPath()) >= totalBytes;
    }

    @Override
    public void reserveSpace(long bytes) throws BaseException {
        if (!hasSpace(bytes)) {
            throw new BaseException(1006, "no space left for " + bytes + " bytes");
        }
    }

    /** A failed attempt: publishes a retry (5) and answers CONTINUE while retries are left. */
    @Override
    public RetryAction prepareRetry(BaseException e, long downloadSize) {
        if (!shouldRetry(e)) {
            return RetryAction.RETURN;
        }
        retriesLeft--;
        statusHandler.onErrorWithRetry(e, false);
        info.setRunning(true);
        return RetryAction.CONTINUE;
    }

    @Override
    public RetryAction handleFailure(DownloadChunk chunk, BaseException e, long downloadSize) {
        return prepareRetry(e, downloadSize);
    }

    /** A response with a 4xx status is final; other failures retry while retries are left. */
    @Override
    public boolean shouldRetry(BaseException e) {
        if (e instanceof ResponseCodeException) {
            int code = ((ResponseCodeException) e).getResponseCode();
            if (code >= 400 && code < 500) {
                return false;
            }
        }
        return retriesLeft > 0 && DownloadUtils.canRetry(e, info);
    }

    /** A chunk runnable that has read its chunk gets the next chunk no runnable has taken yet. */
    @Override
    public DownloadChunk getTaskInfo(int chunkIndex) {
        return pendingChunks.poll();
    }

    @Override
    public void onStopped(BaseException e, boolean cancelled) {
        if (cancelled) {
            paused = true;
        } else {
            failure = e;
        }
    }

    @Override
    public void setListener(WatchDog.Task listener) {
        this.watchdogTask = listener;
    }

    @Override
    public void onRunnableFinished(ChunkDownloadRunnable runnable) {
        synchronized (chunkRunnables) {
            chunkRunnables.remove(runnable);
            chunkRunnables.notifyAll();
        }
    }
}
