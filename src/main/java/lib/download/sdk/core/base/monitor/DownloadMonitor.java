package lib.download.sdk.core.base.monitor;

import android.content.Context;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A task's status monitor. Monitoring only records, and no recorder is part of this build, so
 * the status report is a no-op.
 */
public class DownloadMonitor {
    public static void monitorStatus(Context context, DownloadInfo info, BaseException e, int status) {
    }
}
