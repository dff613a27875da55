/*
 * Wraps a preconnected Response2 and its input stream so PreconnectCache can hand them to a
 * download. Calls for the response code, headers, cancel and end are passed to the wrapped
 * response when one is set, and otherwise they return defaults. It is valid when that response
 * reports a 2xx code. Freshness is measured against Preconnector.connectionOutdateTime rather than
 * the header timeout.
 */
package app.download.preconnect;

import sdk.download.core.engine.common.network.Response2;

import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PreconnectStream implements Response2 {

    private long timestamp;
    private boolean connecting;
    private Response2 connection;
    private InputStream stream;

    private List<KeyValuePair> taskInfos;

    protected Object lock = new Object();

    public void awaitConnect() throws InterruptedException {
        synchronized(lock) {
            // The wait happens once, and only while connecting with no response yet.
            if(connecting && connection == null) {
                lock.wait();
            }
        }
    }

    public List<KeyValuePair> getTaskInfos() {
        return taskInfos;
    }

    public boolean isValid() {
        try {
            // An IOException while reading the code counts as invalid rather than propagating.
            if (connection != null && isSuccessful(connection.getResponseCode())) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isFresh() {
        return (System.currentTimeMillis() - timestamp) < Preconnector.connectionOutdateTime;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return stream != null ? stream : null;
    }

    @Override
    public int getResponseCode() throws IOException {
        // The code is 0 when there is no wrapped response.
        return connection != null ? connection.getResponseCode() : 0;
    }

    @Override
    public void cancel() {
        if (connection != null) {
            connection.cancel();
        }
    }

    @Override
    public void end() {
        // PreconnectCache calls this to discard a stream it rejects.
        if (connection != null) {
            connection.end();
        }
    }

    public boolean isSuccessful(final int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public String getResponseHeaderField(String name) {
        return connection != null ? connection.getResponseHeaderField(name) : null;
    }
}
