package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Hears a download's events. Every method does nothing unless overridden, so a listener
 * implements only what it needs. The engine publishes by status code
 * (downloader.ipc.DownloadTask.dispatchEvent): 1 onPrepared, 2 onStart, 4 onWaiting (progress),
 * 5 onRetry, 6 onCreated, 7 onFail, -6 onFinished, -2/-5 onPause, -4 onCancel, -3 onSuccess,
 * -1 onError. Each event has this one name; onResume, onStop and onConnected are only called by
 * the remote adapters.
 */
public interface DownloadListener {
    default void onPrepared(DownloadInfo info) {
    }

    default void onStart(DownloadInfo info) {
    }

    default void onWaiting(DownloadInfo info) {
    }

    default void onRetry(DownloadInfo info, BaseException e) {
    }

    default void onCreated(DownloadInfo info) {
    }

    default void onFail(DownloadInfo info, BaseException e) {
    }

    default void onFinished(DownloadInfo info) {
    }

    default void onPause(DownloadInfo info) {
    }

    default void onCancel(DownloadInfo info) {
    }

    default void onSuccess(DownloadInfo info) {
    }

    default void onError(DownloadInfo info, BaseException e) {
    }

    default void onResume(DownloadInfo info) {
    }

    default void onStop(DownloadInfo info, BaseException e) {
    }

    default void onConnected(DownloadInfo info) {
    }
}
