/*
 * Receives download events: start, prepare with task info and nullable flags, and progress, step,
 * pause, retry and cancel events that each carry a DownloadSnapshot.
 */
package download.model;

import download.task.DownloadSnapshot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DownloadListener {
    void onStart();

    void onPrepare(@NonNull TaskInfo info, @Nullable DownloadFlags flags);

    void onProgress(DownloadSnapshot info);

    void onProgressStep(DownloadSnapshot info, int step);

    void onPause(DownloadSnapshot info);

    void onRetry(DownloadSnapshot info, int retry);

    void onCancel(DownloadSnapshot info);
}
