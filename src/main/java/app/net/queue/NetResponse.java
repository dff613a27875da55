package app.net.queue;

import app.net.error.NetworkException;

import java.util.List;

/**
 * The answer to a request: data and headers on success, error otherwise. The network hands the
 * body on as NetResponse&lt;byte[]&gt;, and the request turns it into its own type.
 */
public class NetResponse<T> {
    /**
     * Called on the main thread, with either the answer or the error.
     */
    public interface ResponseListener<T> {
        void onResponse(NetResponse<T> response);

        void onError(NetResponse<T> errResponse);
    }

    public final T data;
    public final List<Header> headers;
    public final NetworkException error;

    private NetResponse(T data, List<Header> headers, NetworkException error) {
        this.data = data;
        this.headers = headers;
        this.error = error;
    }

    public static <T> NetResponse<T> success(T data, List<Header> headers) {
        return new NetResponse<T>(data, headers, null);
    }

    public static <T> NetResponse<T> error(NetworkException error) {
        return new NetResponse<T>(null, null, error);
    }
}
