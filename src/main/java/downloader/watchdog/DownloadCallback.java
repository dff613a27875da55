package downloader.watchdog;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.OooO00o;
import com.ss.android.socialbase.downloader.exception.OooO0O0;
import com.ss.android.socialbase.downloader.model.b;

import downloader.network.Connection;

public interface DownloadCallback {
    void onComplete(Connection connection);
    void onError(BaseException e);

    /**
     * May throw to abort the transfer in progress.
     */
    void onProgress(String url, Connection conn, long curBytes) throws BaseException, OooO0O0;

    /**
     * hasSpace answers with a boolean; reserveSpace reports failure only by throwing
     * BaseException.
     */
    boolean hasSpace(long totalBytes) throws BaseException;

    void reserveSpace(long bytes) throws BaseException;
    OooO00o prepareRetry(BaseException e, long downloadSize);

    b getTaskInfo(int taskId);

    OooO00o handleFailure(b taskInfo, BaseException e, long downloadTime);

    void onFailed(BaseException e);

    boolean shouldRetry(BaseException baseException);

    void onStopped(BaseException baseException, boolean cancelled);

    void setListener(WatchdogListener listener);
}
