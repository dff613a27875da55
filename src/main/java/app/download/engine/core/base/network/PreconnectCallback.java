package app.download.engine.core.base.network;

import java.util.Map;

/** Receives the response headers a preconnect kept, or null when it got no response. */
public interface PreconnectCallback {
    void onResult(Map<String, String> headers);
}
