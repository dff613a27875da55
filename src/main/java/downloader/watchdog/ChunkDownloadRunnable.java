/*
 * Downloads one chunk, or a series of chunks handed out by the controller, on a background thread.
 * run() binds each chunk to this runnable and calls downloadChunk(), then asks the controller for
 * the next chunk by index until a failure, an abort or a null chunk. downloadChunk() opens a
 * ranged request unless a connection was given to the constructor, passes the response to a
 * ChunkResponseHandler, and on a BaseException either stops, reports failure, or records progress
 * and tries again. cancel() and pause() set flags that isAborted() checks between steps, and they
 * forward the call to the active handler. The connection field is released after every attempt and
 * again when run() ends.
 */
package downloader.watchdog;

import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;
import sdk.download.core.engine.common.network.Response2;

import android.annotation.SuppressLint;
import android.os.Process;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.ChunkResponseHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.KeyValuePair;
import com.ss.android.socialbase.downloader.exception.RetryAction;

import java.io.IOException;
import java.util.List;

public class ChunkDownloadRunnable implements Runnable {
    private static final String TAG = ChunkDownloadRunnable.class.getSimpleName();

    private DownloadInfo downloadInfo;
    private final DownloadTask taskInfo;
    private DownloadChunk chunk;
    private DownloadChunk currentChunk;//当前下载的 chunk
    private Response2 connectionHolder;//已建立连接持有
    private final DownloadCallback controller;
    private ChunkResponseHandler chunkDownloader;//分块下载数据处理
    /**
     * Set by cancel() and pause(), possibly from another thread, and read by isAborted(); volatile
     * lets the worker loop see the change without locking.
     */
    private volatile boolean canceled;
    private volatile boolean paused;
    private boolean connected = false; //是否已经连接
    /**
     * Data cache from DownloadComponentManager that reportProgress() uses to persist chunk
     * offsets.
     */
    private DownloadDao downloadEngine;


    /**
     * The chunk must be non-null because it is bound to this runnable at once; downloadInfo is
     * taken from the task only when the task is non-null.
     */
    public ChunkDownloadRunnable(DownloadChunk chunk, DownloadTask taskInfo, DownloadCallback controller) {
        this.chunk = chunk;
        this.taskInfo = taskInfo;
        if (taskInfo != null) {
            this.downloadInfo = taskInfo.getDownloadInfo();
        }
        this.controller = controller;
        downloadEngine = DownloadComponentManager.getDownloadDataCache();
        this.chunk.bindRunnable(this);
    }


    /**
     * A connection opened in advance lets the first attempt skip both the request and the status
     * check; once it is released, retries open new requests.
     */
    public ChunkDownloadRunnable(DownloadChunk chunk, DownloadTask taskInfo, Response2 connectionHolder
            , DownloadCallback controller) {
        this(chunk, taskInfo, controller);
        this.connectionHolder = connectionHolder;
    }

    /**
     * 同步子 chunk 进度到 DB
     */
    private void reportProgress(DownloadChunk childChunk, long progress) {

        // If isHostChunk() is true, progress is written through getHeadChunk(). If that returns null, only
        // the child's own record is updated.
        DownloadChunk updateChunk = childChunk;
        if (childChunk.isHostChunk()) {
            updateChunk = childChunk.getHeadChunk();
        }

        if (updateChunk != null) {
            // Only a head chunk that is allowed to start also has its offset written under its
            // host chunk index; the in-memory offset and the host-keyed write below happen either
            // way.
            if (updateChunk.isAllowedToStart()) {
                downloadEngine.updateChunkOffset(updateChunk.getRowId(), updateChunk.getHostChunkIndex(), progress);
            }
            updateChunk.setCurOffset(progress);
            downloadEngine.updateChunkOffsetByHost(updateChunk.getRowId(), updateChunk.getChunkIndex(),
                    updateChunk.getHostChunkIndex(), progress);
        } else if (childChunk.isHostChunk()) {
            downloadEngine.updateChunkOffset(childChunk.getRowId(), childChunk.getChunkIndex(), progress);
        }
    }

    /**
     * Each pass of the loop is one attempt, and a retryable BaseException ends the pass with
     * continue. Returns true when the handler finished, the head chunk was already complete, or an
     * abort arrived while an exception was handled. Returns false on an abort before or after
     * connecting, on failure, or when the controller declines a retry.
     */
    private boolean downloadChunk(DownloadChunk childChunk) {

        while (true) {
            String url = null;
            DownloadChunk headChunk = null;
            boolean downloadStarted = false;
            long childChunkCurProgress = 0;
            long curLen = 0;
            long endOffset = 0;

            if (childChunk.isHostChunk() && childChunk.hasChildren()) {
                headChunk = childChunk.getHeadChunk();
                // A head chunk is used only when its getChunkIndex() matches the child's. Otherwise the
                // child's own offsets are used.
                if (headChunk != null && headChunk.getChunkIndex() != childChunk.getChunkIndex()) {
                    headChunk = null;
                }
            }

            // Nothing is downloaded for this child if the head chunk reports isCompleted(). This
            // counts as success.
            if (headChunk != null && headChunk.isCompleted()) {
                return true;
            }

            // Progress starts from the child's own offsets unless a matching head chunk exists, in
            // which case the head's current and end offsets replace them.
            childChunkCurProgress = childChunk.getCurOffset();

            curLen = childChunk.getCurOffset();
            endOffset = childChunk.getEndOffset();

            if (headChunk != null) {
                curLen = headChunk.getCurOffset();
                childChunkCurProgress = headChunk.getCurOffset();
                endOffset = headChunk.getEndOffset();
            }

            try {
                if (isAborted()) {
                    return false;
                }

                url = getUrl();

                // A connection from the constructor counts as connected only on the first pass,
                // because releaseConnection() sets the field to null and later passes reconnect.
                connected = connectionHolder != null;
                childChunk.setConnected(connected);
                try {
                    if (!connected) {

                        // The request carries headers built from the chunk list, the ETag and the
                        // offsets, plus a Chunk-Index header holding this chunk's index as text,
                        // and a throttle header.
                        List<KeyValuePair> rangeHeaders =
                                DownloadUtils.addRangeHeaders(downloadInfo.getChunkList(), downloadInfo.getETag(),
                                        childChunkCurProgress, endOffset);
                        String idx = String.valueOf(childChunk.getChunkIndex());
                        rangeHeaders.add(new KeyValuePair("Chunk-Index", idx));

                        DownloadUtils.addThrottleHeader(rangeHeaders, downloadInfo);
                        connectionHolder = DownloadComponentManager.executeDownload(downloadInfo.isUseDefaultHttpService()
                                , downloadInfo.getId(), url, rangeHeaders);
                    }

                } catch (BaseException e) {
                    throw e;
                } catch (Throwable t) {
                    DownloadUtils.rethrowAsBaseException(t, "ChunkRunnableConnection");
                } finally {
                    // Any status outside 200 to 299, such as 416 or 500, goes to
                    // controller.onComplete() even if connecting threw; errors from this check are
                    // only printed.
                    if (connectionHolder != null && controller != null) {
                        try {
                            int responseCode = connectionHolder.getResponseCode();
                            if (responseCode < 200 || responseCode >= 300) {
                                controller.onComplete(connectionHolder);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }


                if (isAborted()) {
                    return false;
                }

                // A missing connection ends the attempt through the BaseException handler below,
                // like any other failure.
                if (connectionHolder == null) {
                    throw new BaseException(1022
                            , new IOException("download can't continue, chunk connection is null"));
                }
                // Only a connection opened in this pass gets the status check; one given to the
                // constructor is used as it is.
                if (!connected) {
                    try {
                        int responseCode = connectionHolder.getResponseCode();
                        if (!DownloadUtils.isPartialOrOkCode(responseCode)) {
                            throw new BaseException(1002
                                    , String.format("Http response error , code is : %s ", String.valueOf(responseCode)));
                        }
                    } catch (BaseException e) {
                        throw e;
                    } catch (Throwable t) {
                        DownloadUtils.rethrowAsBaseException(t, "ChunkRunnableGetResponseCode");
                    }
                }

                chunkDownloader = new ChunkResponseHandler(downloadInfo, url,
                        connectionHolder, childChunk, this.controller);

                // With a head chunk, the handler is reset to the head's offsets. The length is end
                // minus current plus one, so 1000 to 1999 gives 1000 bytes. It falls back to
                // getRetainLen(false) when endOffset is 0 or below curLen.
                if (headChunk != null) {
                    long len = headChunk.getRetainLen(false);
                    if (endOffset != 0 && endOffset >= curLen) {
                        len = endOffset - curLen + 1;
                    }
                    chunkDownloader.resetProgress(headChunk.getCurOffset(), headChunk.getEndOffset(), len);
                }
                // Set just before download() so that the error path counts bytes only when a
                // handler was created.
                downloadStarted = true;
                chunkDownloader.download();

            } catch (BaseException e) {

                try {
                    // An abort that arrives during failure handling returns true, so no error is
                    // reported for a cancel or pause.
                    if (isAborted()) {
                        return true;
                    }

                    if (DownloadUtils.isRangeNotSatisfiable(e)) {
                        controller.onStopped(e, false);
                        return false;
                    }

                    // Without a retry, the error goes to onError() instead of onFailed() only if
                    // backup URLs are enabled and not yet in use, more than one exists, and
                    // canRetry() agrees.
                    if (!controller.shouldRetry(e)) {

                        if (downloadInfo.isBackUpUrlEnabled() && !downloadInfo.isUsingBackupUrl()) {
                            int backUpUrlsSize = 0;
                            backUpUrlsSize = downloadInfo.getBackUpUrls() == null ? 0 : downloadInfo.getBackUpUrls().size();
                            if (backUpUrlsSize > 1 && DownloadUtils.canRetry(e, downloadInfo)) {
                                controller.onError(e);
                                return false;
                            }
                        }

                        controller.onFailed(e);
                        return false;
                    }

                    if (DownloadUtils.isDownloadRetryError(e)) {
                        controller.onStopped(e, true);
                        return false;
                    }

                    // Tells the controller how many bytes this attempt fetched before it failed.
                    // When flag 32 is off, this is the downloaded bytes minus the offset at the
                    // start of the pass, and the stored offset is reset to that starting value.
                    long addRetryBytes = 0;
                    if (downloadStarted) {
                        if (chunkDownloader == null) {
                            controller.onFailed(e);
                            return false;
                        } else {
                            if (FlagUtils.hasFlag(32)) {
                                // Counts the bytes since getLastSyncedBytes(). For example, 5000 minus 3000
                                // adds 2000 retry bytes. A negative difference is clamped to 0.
                                long curOffset = chunkDownloader.getDownloadedBytes()
                                        - chunkDownloader.getLastSyncedBytes();
                                if (curOffset > 0) {
                                    reportProgress(childChunk, chunkDownloader.getLastSyncedBytes());
                                } else if (curOffset < 0) {
                                    curOffset = 0;
                                }
                                addRetryBytes = curOffset;
                            } else {
                                addRetryBytes = chunkDownloader.getDownloadedBytes() - childChunkCurProgress;
                                reportProgress(childChunk, childChunkCurProgress);
                            }
                        }
                    }

                    RetryAction action = null;
                    if (FlagUtils.hasFlag(16)) {
                        action = controller.handleFailure(childChunk, e, addRetryBytes);
                    } else {
                        action = controller.prepareRetry(e, addRetryBytes);
                    }

                    if (action == RetryAction.RETURN) {
                        //阻止重试情况
                        return false;
                    }

                    // Marked as not connected so the next pass begins with a new request.
                    childChunk.setConnected(false);

                } finally {
                    //在重试之前，要释放网络链接
                    releaseConnection();
                }

                //重试：重新下载当前 chunk
                continue;

            } catch (Throwable t) {
                // Any other throwable is wrapped into a BaseException and reported through
                // onFailed(), with no retry.
                if (isAborted()) {
                    return true;
                }
                try {
                    DownloadUtils.rethrowAsBaseException(t, "downloadChunkInner");
                } catch (BaseException e) {
                    controller.onFailed(e);
                }
                return false;
            } finally {
                // Runs on every exit from a pass, including returns and the retry continue, so no
                // response stays open between attempts.
                releaseConnection();
            }
            // Reached only when ChunkResponseHandler() returned without throwing.
            return true;
        }
    }

    private String getUrl() {
        return downloadInfo.getCurrentUrl();
    }


    /**
     * Ends the response and clears the field; a second call does nothing because the field is then
     * null.
     */
    private void releaseConnection() {
        if (connectionHolder != null) {
            connectionHolder.end();
            connectionHolder = null;
        }
    }


    private boolean isAborted() {
        return canceled || paused;
    }

    public void cancel() {
        this.canceled = true;
        // The handler is read once into a local so that it cannot become null between the check
        // and the call.
        ChunkResponseHandler currentDownloader = chunkDownloader;
        if (currentDownloader != null) {
            currentDownloader.cancel();
        }
    }

    /**
     * Passes the progress figures to the current handler; they are dropped until the first handler
     * exists.
     */
    public void onProgress(long singleIncreaseBytes, long totalDownloadedBytes) {
        ChunkResponseHandler chunkDownloader = this.chunkDownloader;
        if (chunkDownloader == null) {
            return;
        }
        chunkDownloader.setRange(singleIncreaseBytes, totalDownloadedBytes);
    }

    public void pause() {
        // isAborted() treats paused the same as canceled, so the loops stop at their next check.
        this.paused = true;
        if (this.chunkDownloader != null) {
            this.chunkDownloader.pause();
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void run() {

        // Background priority keeps this worker from competing with foreground threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        currentChunk = chunk;
        try {
            do {
                // Every chunk, including those from the controller, is bound to this runnable
                // before it is downloaded.
                currentChunk.bindRunnable(this);

                boolean result = downloadChunk(currentChunk);

                currentChunk.setRunning(false);
                if (!result) {
                    break;
                }

                if (isAborted()) {
                    break;
                }

                // The next chunk comes from the controller by the index of the one just finished;
                // null ends the loop.
                currentChunk = controller.getTaskInfo(currentChunk.getChunkIndex());
                if (isAborted() || currentChunk == null) {
                    break;
                }

                try {
                    // A 50 ms sleep separates one chunk from the next; an interruption is only
                    // printed and the loop continues.
                    Thread.sleep(50);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } while (true);
        } finally {
            // Runs on every exit, even an unexpected throw: the last chunk is marked as not
            // running, the connection ends, and the controller is told this runnable has finished.
            if (currentChunk != null) {
                currentChunk.setRunning(false);
            }
            releaseConnection();
            controller.onRunnableFinished(this);
        }

    }
}
