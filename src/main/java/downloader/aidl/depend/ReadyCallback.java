/*
 * Callback with one no-argument onReady method.
 */
package downloader.aidl.depend;

public interface ReadyCallback {
    void onReady();
}
