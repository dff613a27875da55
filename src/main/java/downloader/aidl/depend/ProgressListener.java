package downloader.aidl.depend;

import com.ss.android.socialbase.downloader.model.OooO00o;

/**
 * Receives progress codes and status changes for an OooO00o task.
 */
public interface ProgressListener {
    void onProgressUpdate(final OooO00o downloadTask, final int code);

    void onStatusChanged(final OooO00o downloadTask, final int status);
}
