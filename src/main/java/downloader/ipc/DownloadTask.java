/*
 * Sends one download status event to a set of listeners, copying the set first. The status code
 * picks the callback: for example 1 goes to onPrepared, -3 to onSuccess, and both -2 and -5 to
 * onPause. Codes 11 and -7 reach only listeners that also implement the chunk or delayed
 * interfaces, and any other code does nothing.
 */
package downloader.ipc;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import downloader.aidl.depend.ChunkListener;
import downloader.aidl.depend.DelayedDownloadListener;
import downloader.aidl.depend.DownloadListener;

public class DownloadTask {

    public static void dispatchEvent(int iStatus, SparseArray<DownloadListener> listeners, boolean bHasListener,
                                     DownloadInfo info, BaseException baseException) {
        try {
            // Nothing is dispatched when bHasListener is false or the array is null or empty, even
            // if listeners are present.
            if (bHasListener && listeners != null && listeners.size() > 0) {
                // 复制一份监听器再遍历回调，回调时不持有锁
                SparseArray<DownloadListener> parallelListeners;
                synchronized (listeners) {
                    parallelListeners = listeners.clone();
                }

                for (int i = 0; i < parallelListeners.size(); i++) {
                    // Each stored entry is read by key at index i, and null entries are skipped,
                    // so every non-null listener in the copy gets the event once.
                    DownloadListener listener = parallelListeners.get(parallelListeners.keyAt(i));
                    if (listener != null) {
                        switch (iStatus) {
                            case 1:
                                listener.onPrepared(info);
                                break;

                            case 2:
                                listener.onStart(info);
                                break;

                            case 4:
                                listener.onWaiting(info);
                                break;

                            case 5:
                                // baseException is passed on as given; only the retry, fail and
                                // error callbacks receive it, and the other callbacks ignore it.
                                listener.onRetry(info, baseException);
                                break;

                            case 6:
                                listener.onCreated(info);
                                break;

                            case 7:
                                listener.onFail(info, baseException);
                                break;

                            case 11:
                                if (listener instanceof ChunkListener) {
                                    ((ChunkListener) listener).onChunkUpdate(info);
                                }
                                break;

                            case -7:
                                if (listener instanceof DelayedDownloadListener) {
                                    ((DelayedDownloadListener) listener).onDelayed(info);
                                }
                                break;

                            case -6:
                                listener.onFinished(info);
                                break;

                            case -5:
                            case -2:
                                listener.onPause(info);
                                break;

                            case -4:
                                listener.onCancel(info);
                                break;

                            case -3:
                                listener.onSuccess(info);
                                break;

                            case -1:
                                listener.onError(info, baseException);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // The catch sits outside the loop, so an exception from one listener stops delivery to
            // all listeners after it for this event; it is only printed.
            t.printStackTrace();
        }
    }
}
