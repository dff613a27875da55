package app.net.base;

import app.net.error.NetworkException;
import app.net.queue.NetResponse;
import app.net.queue.ProbeRequest;

/**
 * Performs a request and reads the whole body of a successful answer.
 */
public interface Network {
    NetResponse<byte[]> performRequest(ProbeRequest<?> request) throws NetworkException;
}
