/*
 * Defines the callbacks for one download's lifecycle. Start, error, completion and pause report
 * the downloader's DownloadInfo and a file name, and onPrepare reports the task description with
 * optional flags and an ad event.
 */
package download.listener;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * 带下载器回调的下载监听器
 */
public interface DownloadCallback {
    void onStart(@NonNull DownloadInfo info);

    void onError(@NonNull DownloadInfo info, BaseException e, String filename);

    void onComplete(@NonNull DownloadInfo info, String filename);

    /**
     * Unlike onStart, onError and onComplete, info may be null here, so implementations must
     * null-check it before use.
     */
    void onPause(@Nullable DownloadInfo info, String filename);

    void onPrepare(@NonNull TaskInfo task, @Nullable DownloadFlags flags, @Nullable AdEvent event);
}
