/*
 * Receives error reports as either a text message or a Throwable.
 */
package download.callback;

public interface ErrorReporter {
    void onMessage(String message);

    void onThrowable(Throwable e);
}
