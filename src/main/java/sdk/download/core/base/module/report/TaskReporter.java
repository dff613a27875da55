package sdk.download.core.base.module.report;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import downloader.aidl.depend.RangeProvider;

/**
 * Reports task events and errors to the task's monitor. Monitoring only records, and no recorder
 * is part of this build, so both reports are no-ops.
 */
public class TaskReporter {
    public static void reportError(RangeProvider monitorDepend, DownloadInfo info, BaseException e, int status) {
    }

    public static void reportTask(DownloadTask task, BaseException e, int status) {
    }
}
