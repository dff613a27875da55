/*
 * Callback pair that reports a download failure with its exception, or completion.
 */
package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;

public interface DownloadErrorListener {
    void onError(BaseException baseException);

    void onComplete();
}
