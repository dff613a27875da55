package sdk.download.lib.base.core.monitor;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.IOException;

import downloader.network.Connection;

/**
 * Connection monitoring. It only records, and no recorder is part of this build, so the report
 * is a no-op.
 */
public class MonitorReporter {
    public static void report(Connection connection, String url, String hostIp, long costMillis, String method,
                              int netLib, IOException exception, DownloadInfo info) {
    }
}
