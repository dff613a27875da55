package sdk.download.core.common.base.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Runs on a finished file before the task reports success; may fail the task by throwing. */
public interface DownloadInterceptor {
    boolean shouldIntercept(DownloadInfo info);

    void intercept(DownloadInfo info) throws BaseException;
}
