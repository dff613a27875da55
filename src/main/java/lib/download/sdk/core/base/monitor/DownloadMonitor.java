package lib.download.sdk.core.base.monitor;

import android.content.Context;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import sdk.download.core.common.base.setting.DownloadSettings;

/**
 * A task's status and segment-write monitor. Monitoring only records, and no recorder is part of
 * this build, so the reports are no-ops.
 */
public class DownloadMonitor {
    public static void monitorStatus(Context context, DownloadInfo info, BaseException e, int status) {
    }

    public static void monitorSegmentWrite(DownloadSettings settings, DownloadInfo info, long downloadTime, String url,
                                           boolean paused, boolean canceled, BaseException e, long bytes, long nanos,
                                           boolean timed, long readNanos, long writeNanos, long syncNanos, String extra) {
    }
}
