/*
 * Turns one request into a byte[] NetResponse by calling the HttpStack, reading the stream fully
 * and checking the status, looping on timeouts.
 */
package app.net.queue;

import app.net.base.HttpStack;
import app.net.base.Network;
import app.net.error.NetworkException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;

/**
 * Runs a request through the stack and reads the whole body. A timed-out attempt is tried again
 * while the request's RetryPolicy allows; any other failure, and any status outside 2xx, is an
 * error at once.
 */
public class BasicNetwork implements Network {
    private final HttpStack httpStack;

    public BasicNetwork(HttpStack httpStack) {
        this.httpStack = httpStack;
    }

    @Override
    public NetResponse<byte[]> performRequest(ProbeRequest<?> request) throws NetworkException {
        // With the default maxRetry of 1, a timeout on attempt 0 loops again and a timeout on
        // attempt 1 throws, so there are two attempts in all.
        for (int attempt = 0; ; attempt++) {
            try {
                Response2 response = httpStack.performRequest(request,
                        Collections.<String, String>emptyMap());
                // The body is read before the status check so the stream is closed for error
                // answers too. A timeout while reading also retries the whole exchange.
                byte[] data = readBody(response);
                int code = response.getStatusCode();
                if (code < 200 || code > 299) {
                    // This NetworkException is not an IOException, so it leaves the loop without
                    // passing through the catches below.
                    throw new NetworkException(code, "HTTP " + code + " from " + request.getUrl());
                }
                return NetResponse.success(data, response.getHeaders());
            } catch (SocketTimeoutException e) {
                if (attempt >= request.getRetryPolicy().getMaxRetry()) {
                    throw new NetworkException(e);
                }
            } catch (IOException e) {
                throw new NetworkException(e);
            }
        }
    }

    private static byte[] readBody(Response2 response) throws IOException {
        InputStream in = response.getContent();
        if (in == null) {
            return new byte[0];
        }
        try {
            // An unknown length of -1, or anything smaller than 256, starts the buffer at 256
            // bytes, and it grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(response.getContentLength(), 256));
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
