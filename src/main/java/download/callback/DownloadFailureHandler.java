/*
 * Queues a download for a required task, with nullable context, flags and event. enqueue also
 * takes a URL and a non-null key, which enqueueWithHandler does without.
 */
package download.callback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;

public interface DownloadFailureHandler {
    void enqueue(@Nullable Context context, @NonNull TaskInfo info, @Nullable DownloadFlags flags, @Nullable AdEvent event, String url, @NonNull String key);

    void enqueueWithHandler(@Nullable Context context, @NonNull TaskInfo info, @Nullable DownloadFlags flags, @Nullable AdEvent event);
}
