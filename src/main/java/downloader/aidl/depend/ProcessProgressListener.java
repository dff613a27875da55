/*
 * Callback that receives a current size and a total size as ints.
 */
package downloader.aidl.depend;

public interface ProcessProgressListener {
    void onProgress(int currentSize, int totalSize);
}
