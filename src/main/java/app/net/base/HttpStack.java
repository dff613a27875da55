package app.net.base;

import app.net.error.NetworkException;
import app.net.queue.ProbeRequest;
import app.net.queue.Response2;

import java.io.IOException;
import java.util.Map;

/**
 * Performs one HTTP exchange for a request; the body of the answer stays open in its stream.
 */
public interface HttpStack {
    Response2 performRequest(ProbeRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, NetworkException;
}
