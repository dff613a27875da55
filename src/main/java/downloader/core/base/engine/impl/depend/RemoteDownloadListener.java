/*
 * Declares the binder interface through which a download's status callbacks reach a listener that
 * may live in another process. Each callback takes the task's DownloadInfo, and the error, failure
 * and stop callbacks also take the BaseException. The nested Stub registers itself under its
 * descriptor string, so a same-process lookup by that descriptor yields the stub itself rather
 * than a proxy.
 */
package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The cross-process form of a DownloadListener. Within one process the binder is the implementation itself. */
public interface RemoteDownloadListener extends IInterface {
    int getListenerId() throws RemoteException;

    void onPrepared(DownloadInfo info) throws RemoteException;

    void onStart(DownloadInfo info) throws RemoteException;

    /** Progress, as the engine's onWaiting. */
    void onWaiting(DownloadInfo info) throws RemoteException;

    void onSuccess(DownloadInfo info) throws RemoteException;

    void onError(DownloadInfo info, BaseException e) throws RemoteException;

    void onFailed(DownloadInfo info, BaseException e) throws RemoteException;

    void onPaused(DownloadInfo info) throws RemoteException;

    void onCanceled(DownloadInfo info) throws RemoteException;

    void onResume(DownloadInfo info) throws RemoteException;

    void onStop(DownloadInfo info, BaseException e) throws RemoteException;

    void onRetry(DownloadInfo info) throws RemoteException;

    void onChunkUpdate(DownloadInfo info) throws RemoteException;

    void onConnected(DownloadInfo info) throws RemoteException;

    abstract class Stub extends Binder implements RemoteDownloadListener {
        public Stub() {
            // The descriptor must match the one used when looking the interface up, or an
            // in-process lookup finds no local implementation.
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteDownloadListener");
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so handing it out passes this object.
            return this;
        }
    }
}
