/*
 * Receives one notification when a download action starts.
 */
package download.callback;

public interface DownloadActionCallback {
    void onStart();
}
