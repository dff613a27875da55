package app.net.queue;

import java.io.InputStream;
import java.util.List;

/**
 * An answer as the stack got it; content is null for an answer without a body, and whoever reads
 * it closes it.
 */
public class Response2 {
    private final int statusCode;
    private final List<Header> headers;
    private final int contentLength;
    private final InputStream content;

    public Response2(int statusCode, List<Header> headers) {
        this(statusCode, headers, -1, null);
    }

    public Response2(int statusCode, List<Header> headers, int contentLength, InputStream content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.contentLength = contentLength;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public int getContentLength() {
        return contentLength;
    }

    public InputStream getContent() {
        return content;
    }
}
