package downloader.network;

import java.io.IOException;

/** An HTTP response whose status and headers can be read, and whose call can be cancelled. */
public interface Connection {
    String getResponseHeaderField(String name);

    int getResponseCode() throws IOException;

    void cancel();
}
