package download.callback;

import sdk.download.api.core.setup.data.DownloadTask;

import androidx.annotation.NonNull;

/**
 * Both callbacks receive a task declared non-null.
 */
public interface TaskCallback {
    void onTaskFinish(@NonNull DownloadTask task);

    void onTaskError(@NonNull DownloadTask task);
}
