/*
 * Sends HTTP POSTs: a string body with headers, or bytes with content type and timeout.
 */
package download.callback;

import java.util.Map;

public interface HttpRequester {
    void postForm(String url, String body, Map<String, Object> headers, ErrorReporter reporter);

    void postBytes(String url, byte[] body, String contentType, int timeout, ErrorReporter reporter);
}
