/*
 * Exception for network failures; message and status code pass unchanged to ApiException.
 */
package tasks.api;

public class NetworkException extends ApiException {
    public static final int NETWORK_UNAVAILABLE = 0;
    public static final int SERVER_NOT_REACH = 1;

    public NetworkException(String message, int statusCode){
        super(message, statusCode);
    }

}
