/*
 * Receives a library DownloadTask when its task finishes or fails.
 */
package download.callback;

import com.ss.android.socialbase.downloader.model.DownloadTask;

import androidx.annotation.NonNull;

public interface TaskCallback {
    void onTaskFinish(@NonNull DownloadTask task);

    void onTaskError(@NonNull DownloadTask task);
}
