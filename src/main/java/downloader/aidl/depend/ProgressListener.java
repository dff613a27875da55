package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.model.DownloadTask;

/**
 * Receives progress codes and status changes for a task.
 */
public interface ProgressListener {
    void onProgressUpdate(final DownloadTask downloadTask, final int code);

    void onStatusChanged(final DownloadTask downloadTask, final int status);
}
