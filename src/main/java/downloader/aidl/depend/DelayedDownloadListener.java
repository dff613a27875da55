package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** A listener base class that also hears when a task is put off (status -7). */
public abstract class DelayedDownloadListener implements DownloadListener {
    public void onDelayed(DownloadInfo info) {
    }
}
