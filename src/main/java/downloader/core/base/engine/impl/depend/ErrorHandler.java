package downloader.core.base.engine.impl.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Handles a task's error with its status code. */
public interface ErrorHandler {
    void handleError(DownloadInfo info, BaseException e, int code);
}
