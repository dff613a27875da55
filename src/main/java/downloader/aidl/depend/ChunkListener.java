package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** A listener that also hears when the task's chunks change (status 11). */
public interface ChunkListener extends DownloadListener {
    void onChunkUpdate(DownloadInfo info);
}
