/*
 * Copies sizes, status, MIME type, last error code and the completion flag out of a downloader
 * DownloadInfo. equals and hashCode then compare snapshots on total bytes, status, downloaded
 * bytes and MIME type only.
 */
package download.task;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Arrays;

public class DownloadSnapshot {
    /**
     * -1 marks numeric fields that copyFrom has not yet filled.
     */
    public long totalBytes = -1L;
    public int status = -1;
    public long downloadedBytes = -1L;
    public long lastModified = -1L;
    public String mimeType;
    public int errorCode = 0;
    public boolean completed;
    /**
     * A null info is ignored and keeps all previous values. Otherwise errorCode is reset to 0 when
     * there is no last exception, so an earlier code does not carry over.
     */
    public void copyFrom(DownloadInfo info) {
        if (info == null) {
            return;
        }
        totalBytes = info.getTotalBytes();
        status = info.getStatus();
        lastModified = info.getCurBytes();
        downloadedBytes = info.getCurBytes();
        mimeType = info.getMimeType();
        BaseException e = info.getLastException();
        if (e!= null) {
            errorCode = e.getErrorCode();
        } else {
            errorCode = 0;
        }
        completed = info.isCompleted();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DownloadSnapshot) {
            DownloadSnapshot other = (DownloadSnapshot)o;
            boolean isSame = totalBytes==other.totalBytes;
            isSame &=status==other.status;
            isSame &= downloadedBytes==other.downloadedBytes;
            // Null and empty MIME types count as equal: null against "" gives true, while "a"
            // against "" gives false.
            isSame &= (TextUtils.isEmpty(mimeType)&&TextUtils.isEmpty(other.mimeType)) ||(!TextUtils.isEmpty(mimeType)&&!TextUtils.isEmpty(other.mimeType)&&mimeType.equals(other.mimeType));
            return isSame;
        }
        // Any non-snapshot argument falls back to Object identity equality.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.totalBytes, this.status, this.downloadedBytes, this.mimeType});
    }
}
