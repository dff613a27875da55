package app.net.queue;

import app.net.error.RequestBuildException;

import java.util.Collections;
import java.util.Map;

/**
 * A request for the queue. method uses the codes OkHttpStack knows: -1 POST when there is a body
 * and GET otherwise, 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6 TRACE, 7 PATCH.
 */
public abstract class ProbeRequest<T> {
    private final int method;
    private final String url;
    private final NetResponse.ResponseListener<T> listener;
    private RetryPolicy retryPolicy = new RetryPolicy();
    // The address the host resolved to when the request went out; "" when it could not be looked up.
    private String ipAddrStr;

    protected ProbeRequest(int method, String url, NetResponse.ResponseListener<T> listener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setIpAddrStr(String ipAddrStr) {
        this.ipAddrStr = ipAddrStr;
    }

    public byte[] getBody() throws RequestBuildException {
        return null;
    }

    public byte[] getPostBody() throws RequestBuildException {
        return getBody();
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Null keeps the client's own User-Agent.
     */
    public String getUserAgent() {
        return null;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public int getTimeoutMs() {
        return retryPolicy.getTimeout();
    }

    public ProbeRequest<T> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /**
     * Queues the request; its listener is answered on the main thread.
     */
    public ProbeRequest<T> build(RequestQueue queue) {
        return queue.add(this);
    }

    /**
     * Turns the body of a successful answer into this request's type, or into an error.
     */
    protected abstract NetResponse<T> parseResponse(NetResponse<byte[]> response);

    void deliver(NetResponse<T> response) {
        if (listener == null) {
            return;
        }
        if (response.error == null) {
            listener.onResponse(response);
        } else {
            listener.onError(response);
        }
    }
}
