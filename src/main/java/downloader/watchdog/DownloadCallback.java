package downloader.watchdog;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadRetryException;
import com.ss.android.socialbase.downloader.exception.RetryAction;
import com.ss.android.socialbase.downloader.model.DownloadChunk;

import downloader.network.Connection;

/**
 * The controller of a task's transfer: the chunk runnables and the response handler report to it
 * and ask it what to do next.
 */
public interface DownloadCallback {
    void onComplete(Connection connection);
    void onError(BaseException e);

    /**
     * May throw to abort the transfer in progress.
     */
    void onProgress(String url, Connection conn, long curBytes) throws BaseException, DownloadRetryException;

    /**
     * Bytes written by the response handler; returns whether the progress was published.
     */
    boolean onProgress(int bytes);

    /**
     * hasSpace answers with a boolean; reserveSpace reports failure only by throwing
     * BaseException.
     */
    boolean hasSpace(long totalBytes) throws BaseException;

    void reserveSpace(long bytes) throws BaseException;
    RetryAction prepareRetry(BaseException e, long downloadSize);

    DownloadChunk getTaskInfo(int taskId);

    RetryAction handleFailure(DownloadChunk taskInfo, BaseException e, long downloadTime);

    void onFailed(BaseException e);

    boolean shouldRetry(BaseException baseException);

    void onStopped(BaseException baseException, boolean cancelled);

    void setListener(WatchDog.Task listener);

    void onRunnableFinished(ChunkDownloadRunnable runnable);
}
