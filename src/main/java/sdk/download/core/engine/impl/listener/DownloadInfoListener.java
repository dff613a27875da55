package sdk.download.core.engine.impl.listener;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.aidl.depend.DelayedDownloadListener;

/**
 * A listener that hears a download's events under the names the app-download side uses: progress
 * (the engine's onWaiting), completed (onSuccess) and retry without the exception.
 */
public abstract class DownloadInfoListener extends DelayedDownloadListener {
    public void onProgress(DownloadInfo info) {
    }

    public void onCompleted(DownloadInfo info) {
    }

    public void onRetry(DownloadInfo info) {
    }

    @Override
    public void onWaiting(DownloadInfo info) {
        onProgress(info);
    }

    @Override
    public void onSuccess(DownloadInfo info) {
        onCompleted(info);
    }

    @Override
    public void onRetry(DownloadInfo info, BaseException e) {
        onRetry(info);
    }
}
