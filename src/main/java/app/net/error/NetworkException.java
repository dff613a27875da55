package app.net.error;

/**
 * A request that got no usable answer; statusCode is -1 when no HTTP answer came at all.
 */
public class NetworkException extends Exception {
    public final int statusCode;

    public NetworkException(String message) {
        super(message);
        statusCode = -1;
    }

    public NetworkException(Throwable cause) {
        super(cause);
        statusCode = -1;
    }

    public NetworkException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
