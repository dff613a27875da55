/*
 * Sends a JSON object as the request body and parses the response bytes into a JSONObject. The
 * bytes are decoded in the charset named by the response's Content-Type header, falling back to
 * UTF-8. Any failure in decoding or parsing becomes an error response rather than an exception.
 */
package evdador.sdk.tnc.core.request;

import app.net.error.NetworkException;
import app.net.queue.Header;
import app.net.queue.NetResponse;
import app.net.queue.ProbeRequest;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends params as a JSON body (for the methods that carry one) and answers with the JSON object
 * of the body; a body that is not a JSON object is an error.
 */
public class JsonRequest extends ProbeRequest<JSONObject> {
    private final JSONObject params;

    public JsonRequest(int method, String url, JSONObject params,
                       NetResponse.ResponseListener<JSONObject> listener) {
        super(method, url, listener);
        this.params = params;
    }

    @Override
    public byte[] getBody() {
        // With null params the request has no body.
        return params == null ? null : params.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected NetResponse<JSONObject> parseResponse(NetResponse<byte[]> response) {
        try {
            // The charset is read from the headers before decoding, since the body may not be
            // UTF-8.
            String text = new String(response.data, charsetOf(response.headers));
            return NetResponse.success(new JSONObject(text), response.headers);
        } catch (Exception e) {
            // Catches a body that is not a JSON object as well as an unknown or malformed charset
            // name from charsetOf, and wraps either in a NetworkException.
            return NetResponse.error(new NetworkException(e));
        }
    }

    /**
     * The charset named in Content-Type, else UTF-8.
     */
    private static Charset charsetOf(List<Header> headers) {
        if (headers != null) {
            for (Header header : headers) {
                if ("Content-Type".equalsIgnoreCase(header.getName()) && header.getValue() != null) {
                    for (String part : header.getValue().split(";")) {
                        String param = part.trim();
                        // A case-insensitive match on the first 8 characters; for example part "
                        // Charset=\"utf-8\"" trims and matches, substring(8) gives "\"utf-8\"",
                        // and dropping the quotes leaves utf-8.
                        if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                            return Charset.forName(param.substring(8).replace("\"", "").trim());
                        }
                    }
                }
            }
        }
        // Also reached when there are no headers or a Content-Type with no charset parameter.
        return StandardCharsets.UTF_8;
    }
}
