/*
 * Keeps preconnected HEAD results (PreconnectConnection) and preconnected responses
 * (PreconnectStream) in one shared instance, keyed by URL, so a later download can reuse them. A
 * take method removes the entry under that map's lock, so each entry goes to at most one caller.
 * It then checks that the request headers match, waits for a connect that is still running, and
 * returns the entry only if it is fresh and valid. Otherwise the entry is cancelled or ended and
 * null is returned. isAvailable only peeks and leaves the entry in place.
 */
package app.download.preconnect;

import downloader.ipc.DownloadUtils;

import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreconnectCache {

    /**
     * The holder idiom creates the instance on the first getInstance call, and JVM class
     * initialisation guarantees it is created once.
     */
    private static final class InstanceHolder {

        private static final PreconnectCache instance = new PreconnectCache();
    }

    public static PreconnectCache getInstance() {
        return InstanceHolder.instance;
    }

    private final Map<String, PreconnectConnection> connections = new HashMap<>();
    private final Map<String, PreconnectStream> streams = new LinkedHashMap<>(3);
    protected int maxSize = 3;

    public PreconnectConnection takeConnection(String url, List<KeyValuePair> taskInfos) {
        PreconnectConnection connection = null;
        synchronized (connections) {
            connection = connections.remove(url);
        }

        // A rejected connection is not put back, so after this call the URL has no cached entry
        // whatever the result.
        if (connection != null) {
            if (DownloadUtils.headersEqual(connection.getTaskInfos(), taskInfos)) {
                try {
                    // This blocks while the HEAD request is still running on the preconnect
                    // thread. If the wait is interrupted, the interrupt flag is restored and the
                    // freshness and validity checks still run.
                    connection.awaitConnect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                if (connection.isFresh() && connection.isValid()) {
                    return connection;
                }
            }
            try {
                connection.cancel();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * This is package-private and is called from Preconnector's config load.
     */
    void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    void putConnection(String url, PreconnectConnection connection) {
        synchronized (connections) {
            connections.put(url, connection);
        }
    }

    public PreconnectStream takeStream(String url, List<KeyValuePair> taskInfos) {
        PreconnectStream stream = null;
        synchronized (streams) {
            stream = streams.remove(url);
        }
        // Streams follow the same take-once rule as connections. A rejected stream is ended rather
        // than cancelled.
        if (stream != null) {
            if (DownloadUtils.headersEqual(stream.getTaskInfos(), taskInfos)) {
                try {
                    stream.awaitConnect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                if (stream.isFresh() && stream.isValid()) {
                    return stream;
                }
            }
            try {
                stream.end();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public boolean isAvailable(String url) {
        PreconnectConnection preconnection;
        synchronized (connections) {
            preconnection = connections.get(url);
        }
        // A connect that is still in progress counts as available, so the caller can take it and
        // wait in awaitConnect.
        return preconnection != null
                    && (preconnection.isConnecting()
                        || (preconnection.isFresh() && preconnection.isValid()));
    }

    private PreconnectCache() {
    }
}
