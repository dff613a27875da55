/*
 * Runs preconnect HEAD requests on one dedicated background HandlerThread. Static init loads the
 * timeouts and cache size from DownloadSettings, starts the thread and lowers its priority. Each
 * preconnect call posts a task to that thread. The task reuses a matching cached connection or
 * makes and connects a new one, caches new 2xx results, and passes the header snapshot to the
 * callback. Whenever a connection was obtained, it is cancelled afterwards.
 */
package app.download.preconnect;

import app.download.engine.core.base.network.PreconnectCallback;
import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.ipc.DownloadUtils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.util.List;
import java.util.Map;

public class Preconnector {

    /**
     * Both times are in milliseconds and are set once in loadConfig. They are read by the isFresh
     * checks of PreconnectStream and PreconnectConnection.
     */
    static long connectionOutdateTime;
    static long headInfoOutdateTime;

    private static final HandlerThread handlerThread = new HandlerThread(
            "Downloader-preconnecter");
    private static final Handler handler;

    static {
        // The config is loaded before the thread starts, so both timeouts are set before any
        // preconnect task can run.
        loadConfig();
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Preconnects run at background priority
        handler.post(new Runnable() {
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch(Throwable ignored) {
                }
            }
        });
    }

    public static Looper getLooper() {
        return handlerThread.getLooper();
    }

    public static void preconnect(String url, final PreconnectCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty URL makes no request and reports null to the callback.
                if (TextUtils.isEmpty(url)) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                PreconnectConnection preconnectConnection = null;
                try {
                    // The range headers start at offset 0 with no ETag. The same list is used for
                    // the headersEqual match in takeConnection and for any new request.
                    List<KeyValuePair> headers = buildHeaders(0L, null, null);
                    if (PreconnectCache.getInstance().isAvailable(url)) {
                        // takeConnection can still return null when the headers differ or the
                        // entry is stale, and then a new connection is made.
                        preconnectConnection = PreconnectCache.getInstance().takeConnection(url, headers);
                    }
                    if (preconnectConnection == null) {
                        preconnectConnection = new PreconnectConnection(url, headers, 0L);
                        // This blocks the handler thread. Because posted tasks run one after
                        // another, preconnects are made one at a time.
                        preconnectConnection.connect();
                        // Only 2xx results are cached, but a non-2xx result still passes its
                        // headers to the callback.
                        if (preconnectConnection.isValid()) {
                            PreconnectCache.getInstance().putConnection(url, preconnectConnection);
                        }
                    }
                    Map<String, String> headers2 = preconnectConnection.getHeaders();
                    if (callback != null) {
                        callback.onResult(headers2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (preconnectConnection != null) {
                            // Cancelling drops the live connection, while the header snapshot
                            // given to the callback stays readable.
                            preconnectConnection.cancel();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    private static List<KeyValuePair> buildHeaders(long createdAt, DownloadInfo info, List<KeyValuePair> headers) {
        List<KeyValuePair> tmpHeaders;
        if (info == null) {
            tmpHeaders = DownloadUtils.addRangeHeaders(headers, null, createdAt, 0L);
        } else {
            // When a DownloadInfo is given, its ETag goes into the range headers.
            tmpHeaders = DownloadUtils.addRangeHeaders(headers, info.getETag(), createdAt, 0L);
        }
        return tmpHeaders;
    }

    private static void loadConfig() {
        // Each timeout defaults to 300000 ms (5 minutes), and the cache size defaults to 3.
        connectionOutdateTime = DownloadSettings.getInstance().optLong("preconnect_connection_outdate_time", 300000L);
        headInfoOutdateTime = DownloadSettings.getInstance().optLong("preconnect_head_info_outdate_time", 300000L);
        PreconnectCache.getInstance().setMaxSize(DownloadSettings.getInstance().optInt("preconnect_max_cache_size", 3));
    }
}
