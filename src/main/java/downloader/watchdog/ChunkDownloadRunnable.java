package downloader.watchdog;

import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;
import app.sdk.core.download.downloader.network.Response2;

import android.annotation.SuppressLint;
import android.os.Process;

import com.ss.android.socialbase.downloader.downloader.OooO;
import com.ss.android.socialbase.downloader.downloader.OooOO0O;
import com.ss.android.socialbase.downloader.downloader.OooOo;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.OooO00o;
import com.ss.android.socialbase.downloader.model.b;
import com.ss.android.socialbase.downloader.model.c;

import java.io.IOException;
import java.util.List;

/**
 * Runs one chunk and then keeps asking the controller for the next chunk until one fails, the task
 * is paused or canceled, or no chunk is left. The controller is always told when it ends.
 */
public class ChunkDownloadRunnable implements Runnable {
    private static final String TAG = ChunkDownloadRunnable.class.getSimpleName();

    private DownloadInfo downloadInfo;
    private final OooO00o taskInfo;
    private b chunk;
    private b currentChunk;//当前下载的 chunk
    private Response2 connectionHolder;//已建立连接持有
    private final ChunkController controller;
    private OooOO0O chunkDownloader;//分块下载数据处理
    private volatile boolean canceled;
    private volatile boolean paused;
    private boolean connected = false; //是否已经连接
    private OooOo downloadEngine;


    public ChunkDownloadRunnable(b chunk, OooO00o taskInfo, ChunkController controller) {
        this.chunk = chunk;
        this.taskInfo = taskInfo;
        if (taskInfo != null) {
            this.downloadInfo = taskInfo.Oooo0o0();
        }
        this.controller = controller;
        downloadEngine = OooO.o00000Oo();
        // Registers this runnable on the chunk. The chunk must not be null.
        this.chunk.OooO0o(this);
    }


    public ChunkDownloadRunnable(b chunk, OooO00o taskInfo, Response2 connectionHolder
            , ChunkController controller) {
        this(chunk, taskInfo, controller);
        this.connectionHolder = connectionHolder;
    }

    /**
     * 同步子 chunk 进度到 DB
     */
    private void reportProgress(b childChunk, long progress) {

        // If OooOOo0() is true, progress is written through OooOOo(). If that returns null, only
        // the child's own record is updated.
        b updateChunk = childChunk;
        if (childChunk.OooOOo0()) {
            updateChunk = childChunk.OooOOo();
        }

        if (updateChunk != null) {
            if (updateChunk.OooOo0()) {
                downloadEngine.OooO0oO(updateChunk.OooOo(), updateChunk.OooOO0(), progress);
            }
            updateChunk.OooOO0o(progress);
            downloadEngine.OooO0oo(updateChunk.OooOo(), updateChunk.Oooo000(),
                    updateChunk.OooOO0(), progress);
        } else if (childChunk.OooOOo0()) {
            downloadEngine.OooO0oO(childChunk.OooOo(), childChunk.Oooo000(), progress);
        }
    }

    private boolean downloadChunk(b childChunk) {

        while (true) {
            String url = null;
            b headChunk = null;
            boolean downloadStarted = false;
            long childChunkCurProgress = 0;
            long curLen = 0;
            long endOffset = 0;

            if (childChunk.OooOOo0() && childChunk.OooOOoo()) {
                headChunk = childChunk.OooOOo();
                // A head chunk is used only when its Oooo000() matches the child's. Otherwise the
                // child's own offsets are used.
                if (headChunk != null && headChunk.Oooo000() != childChunk.Oooo000()) {
                    headChunk = null;
                }
            }

            // Nothing is downloaded for this child if the head chunk reports OooOo0O(). This
            // counts as success.
            if (headChunk != null && headChunk.OooOo0O()) {
                return true;
            }

            childChunkCurProgress = childChunk.OooOoOO();

            curLen = childChunk.OooOoOO();
            endOffset = childChunk.OooOoo();

            if (headChunk != null) {
                curLen = headChunk.OooOoOO();
                childChunkCurProgress = headChunk.OooOoOO();
                endOffset = headChunk.OooOoo();
            }

            try {
                if (isAborted()) {
                    return false;
                }

                url = getUrl();

                // True only for a connection passed to the constructor. After a retry the
                // connection has been released, so a new one with fresh range headers is opened.
                connected = connectionHolder != null;
                childChunk.OooOOO0(connected);
                try {
                    if (!connected) {

                        List<c> rangeHeaders =
                                DownloadUtils.addRangeHeaders(downloadInfo.OoooOoo(), downloadInfo.o0000oO0(),
                                        childChunkCurProgress, endOffset);
                        String idx = String.valueOf(childChunk.Oooo000());
                        rangeHeaders.add(new c("Chunk-Index", idx));

                        DownloadUtils.addThrottleHeader(rangeHeaders, downloadInfo);
                        connectionHolder = OooO.OooOo(downloadInfo.o000OooO()
                                , downloadInfo.o00oO0o(), url, rangeHeaders);
                    }

                } catch (BaseException e) {
                    throw e;
                } catch (Throwable t) {
                    DownloadUtils.parseException(t, "ChunkRunnableConnection");
                } finally {
                    // This runs even when connecting threw. A non-2xx response is handed to the
                    // controller, and errors while doing so are swallowed.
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

                // Reached when a non-BaseException was passed to parseException and nothing was
                // thrown, which leaves no connection.
                if (connectionHolder == null) {
                    throw new BaseException(1022
                            , new IOException("download can't continue, chunk connection is null"));
                }
                // The status code is checked only for connections opened here, not for one passed
                // to the constructor.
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
                        DownloadUtils.parseException(t, "ChunkRunnableGetResponseCode");
                    }
                }

                chunkDownloader = new OooOO0O(downloadInfo, url,
                        connectionHolder, childChunk, this.controller);

                if (headChunk != null) {
                    long len = headChunk.OooOOO(false);
                    // The end offset is inclusive, so curLen 100 and endOffset 199 give 100 bytes.
                    // An endOffset of 0 keeps the length reported by the head chunk.
                    if (endOffset != 0 && endOffset >= curLen) {
                        len = endOffset - curLen + 1;
                    }
                    chunkDownloader.OooO0o0(headChunk.OooOoOO(), headChunk.OooOoo(), len);
                }
                downloadStarted = true;
                chunkDownloader.OooOO0O();

            } catch (BaseException e) {

                try {
                    // An abort that arrives with an error is not treated as a failure.
                    if (isAborted()) {
                        return true;
                    }

                    if (DownloadUtils.rangeNotSatisfiable(e)) {
                        controller.onStopped(e, false);
                        return false;
                    }

                    // When no retry is allowed and there is more than one backup URL, onError is
                    // used instead of onFailed.
                    if (!controller.shouldRetry(e)) {

                        if (downloadInfo.o000Ooo0() && !downloadInfo.o000O0()) {
                            int backUpUrlsSize = 0;
                            backUpUrlsSize = downloadInfo.Oooo00o();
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

                    long addRetryBytes = 0;
                    if (downloadStarted) {
                        if (chunkDownloader == null) {
                            controller.onFailed(e);
                            return false;
                        } else {
                            if (FlagUtils.hasFlag(32)) {
                                // Counts the bytes since OooOO0o(). For example, 5000 minus 3000
                                // adds 2000 retry bytes. A negative difference is clamped to 0.
                                long curOffset = chunkDownloader.OooO00o()
                                        - chunkDownloader.OooOO0o();
                                if (curOffset > 0) {
                                    reportProgress(childChunk, chunkDownloader.OooOO0o());
                                } else if (curOffset < 0) {
                                    curOffset = 0;
                                }
                                addRetryBytes = curOffset;
                            } else {
                                // Counts the bytes fetched in this attempt from the progress read
                                // at its start, and resets the stored progress to that start.
                                addRetryBytes = chunkDownloader.OooO00o() - childChunkCurProgress;
                                reportProgress(childChunk, childChunkCurProgress);
                            }
                        }
                    }

                    com.ss.android.socialbase.downloader.exception.OooO00o action = null;
                    if (FlagUtils.hasFlag(16)) {
                        action = controller.prepareRetry(childChunk, e, addRetryBytes);
                    } else {
                        action = controller.handleFailure(e, addRetryBytes);
                    }

                    if (action == com.ss.android.socialbase.downloader.exception.OooO00o.RETURN) {
                        //阻止重试情况
                        return false;
                    }

                    // Clears the connected state so the next pass is treated as a fresh
                    // connection.
                    childChunk.OooOOO0(false);

                } finally {
                    //在重试之前，要释放网络链接
                    releaseConnection();
                }

                //重试：重新下载当前 chunk
                continue;

            } catch (Throwable t) {
                // An abort turns any unexpected error into a normal return.
                if (isAborted()) {
                    return true;
                }
                try {
                    DownloadUtils.parseException(t, "downloadChunkInner");
                } catch (BaseException e) {
                    controller.onFailed(e);
                }
                return false;
            } finally {
                // Calling releaseConnection twice on the retry path is harmless because it nulls
                // the field.
                releaseConnection();
            }
            // Reached only when OooOO0O() returned without throwing.
            return true;
        }
    }

    private String getUrl() {
        return downloadInfo.Oooo0();
    }


    private void releaseConnection() {
        if (connectionHolder != null) {
            connectionHolder.release();
            connectionHolder = null;
        }
    }


    private boolean isAborted() {
        return canceled || paused;
    }

    public void cancel() {
        this.canceled = true;
        // Reads the field into a local because the download thread can replace it while cancel
        // runs on another thread.
        OooOO0O currentDownloader = chunkDownloader;
        if (currentDownloader != null) {
            currentDownloader.OooO0oo();
        }
    }

    public void onProgress(long singleIncreaseBytes, long totalDownloadedBytes) {
        OooOO0O chunkDownloader = this.chunkDownloader;
        if (chunkDownloader == null) {
            return;
        }
        chunkDownloader.OooO0Oo(singleIncreaseBytes, totalDownloadedBytes);
    }

    public void pause() {
        this.paused = true;
        if (this.chunkDownloader != null) {
            this.chunkDownloader.OooOO0();
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void run() {

        // Keeps the download work from competing with foreground threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        currentChunk = chunk;
        try {
            do {
                currentChunk.OooO0o(this);

                boolean result = downloadChunk(currentChunk);

                currentChunk.OooO(false);
                if (!result) {
                    break;
                }

                if (isAborted()) {
                    break;
                }

                // A null next chunk ends the loop.
                currentChunk = controller.getNextChunk(currentChunk.Oooo000());
                if (isAborted() || currentChunk == null) {
                    break;
                }

                try {
                    // Waits 50 ms between chunks. An interrupt here is swallowed and the loop
                    // continues.
                    Thread.sleep(50);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } while (true);
        } finally {
            // Repeats the per-chunk cleanup in case downloadChunk threw before it was done.
            if (currentChunk != null) {
                currentChunk.OooO(false);
            }
            releaseConnection();
            controller.onRunnableFinished(this);
        }

    }
}
