package app.net.error;

/**
 * The request itself could not be built, e.g. its body.
 */
public class RequestBuildException extends NetworkException {
    public RequestBuildException(String message) {
        super(message);
    }
}
