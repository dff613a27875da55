package sdk.download.core.engine.common.monitor;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import sdk.download.core.common.base.setting.DownloadSettings;
import sdk.download.core.engine.common.network.Response2;

/**
 * Read/write timing of a response. Monitoring only records, and no recorder is part of this
 * build, so the report is a no-op.
 */
public class ResponseMonitor {
    public static void report(DownloadSettings settings, DownloadInfo info, String url, Response2 response,
                              boolean cancelled, boolean paused, BaseException e, long bytes, long totalNanos,
                              boolean tracked, long readNanos, long writeNanos, long syncNanos, String extra) {
    }
}
