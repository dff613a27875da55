/*
 * Receives an error either with a message or without one.
 */
package download.callback;

public interface ErrorListener {
    void onErrorMessage(String message);

    void onError();
}
