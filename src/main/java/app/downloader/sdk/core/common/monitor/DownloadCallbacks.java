package app.downloader.sdk.core.common.monitor;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import sdk.download.core.common.base.setting.DownloadSettings;
import sdk.download.core.engine.common.network.Response2;

/**
 * Segment read monitoring. Monitoring only records, and no recorder is part of this build, so
 * the report is a no-op.
 */
public class DownloadCallbacks {
    public static void monitorSegmentRead(DownloadSettings settings, DownloadInfo info, String url, String ip,
                                          String hostRealIp, boolean stopped, Response2 connection, BaseException e,
                                          long bytes, long nanos) {
    }
}
