/*
 * Wraps one HEAD request, made through DownloadComponentManager, and snapshots its result for
 * reuse. connect runs the request, then under lock copies six response headers, the response code
 * and a timestamp. It then clears the connecting flag and wakes threads blocked in awaitConnect.
 * After a successful connect, header lookups and the response code come from the snapshot. isFresh
 * measures the snapshot's age against Preconnector.headInfoOutdateTime.
 */
package app.download.preconnect;

import downloader.network.Connection;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PreconnectConnection implements Connection {

    /**
     * Once connect has filled the snapshot, only these names are answered by
     * getResponseHeaderField, and any other name yields null.
     */
    private static final ArrayList<String> cachedHeaderNames = new ArrayList<>(6);
    static {
        cachedHeaderNames.add("Content-Length");
        cachedHeaderNames.add("Content-Range");
        cachedHeaderNames.add("Transfer-Encoding");
        cachedHeaderNames.add("Accept-Ranges");
        cachedHeaderNames.add("Etag");
        cachedHeaderNames.add("Content-Disposition");
    }

    protected final String url;
    protected final long createdAt;
    protected final Object lock = new Object();
    protected List<KeyValuePair> taskInfos;

    private boolean connecting;
    private Connection connection;
    private boolean valid;
    private Map<String, String> headers = null;
    private long timestamp;
    private int responseCode;


    public PreconnectConnection(String url, List<KeyValuePair> taskInfos, long createdAt) {
        this.url = url;
        this.taskInfos = taskInfos;
        this.createdAt = createdAt;
    }

    private void cacheHeaders(Connection connection, Map<String, String> headers) {
        if (connection != null && headers != null) {
            String name;
            String value;
            // Each value is stored in the loop's update clause after it is read. An absent header
            // is stored as whatever the connection returns for it.
            for (Iterator<String> iterator = cachedHeaderNames.iterator(); iterator.hasNext(); headers.put(name, value)) {
                name = iterator.next();
                value = connection.getResponseHeaderField(name);
            }
        }
    }

    public void connect() throws Exception {
        // A non-null snapshot means an earlier connect already finished with a connection. A
        // failed connect leaves headers null, so it can run again.
        if (headers != null) {
            return;
        }

        try {
            // Setting the flag before the request makes isAvailable report the entry and makes
            // awaitConnect wait.
            connecting = true;
            connection = DownloadComponentManager.executeHeadRequest(url, taskInfos);
        } finally {
            // Snapshot the response and wake up threads waiting in awaitConnect()
            synchronized (lock) {
                // This finally block runs even if executeHeadRequest throws, so waiters are always
                // released. The exception still propagates to the caller.
                if (connection != null) {
                    headers = new HashMap<>();
                    cacheHeaders(connection, headers);
                    responseCode = connection.getResponseCode();
                    timestamp = System.currentTimeMillis();
                    valid = isSuccessful(responseCode);
                }

                connecting = false;
                lock.notifyAll();
            }
        }
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isFresh() {
        // timestamp is 0 until connect succeeds, so the check fails before then. With the 300000
        // ms default, a snapshot taken 4 minutes ago is fresh and one taken 6 minutes ago is not.
        return (System.currentTimeMillis() - timestamp) < Preconnector.headInfoOutdateTime;
    }

    public List<KeyValuePair> getTaskInfos() {
        return taskInfos;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getResponseHeaderField(String name) {
        Map headers = this.headers;
        if (headers != null) {
            return (String) headers.get(name);
        } else {
            // Before the snapshot exists, the lookup falls through to the live connection.
            Connection connection = this.connection;
            return connection != null ? connection.getResponseHeaderField(name) : null;
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        // This returns 0 until connect has captured a code.
        return responseCode;
    }

    @Override
    public void cancel() {
        Connection connection = this.connection;
        if(connection != null) {
            connection.cancel();
        }
    }

    public void awaitConnect() throws InterruptedException {
        synchronized (lock) {
            // If connect has not started or has already finished, this returns at once. Otherwise
            // it waits once for the notifyAll in connect.
            if (connecting && headers == null) {
                lock.wait();
            }
        }
    }

    public boolean isSuccessful(int responseCode) {
        // Only 2xx counts, so 206 Partial Content is valid and 304 is not.
        return responseCode >= 200 && responseCode < 300;
    }
}
