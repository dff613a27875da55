/*
 * Declares the binder interface that passes a task's error, its exception and a status code to a
 * handler that may be in another process; the Stub serves same-process callers directly.
 */
package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The cross-process form of an ErrorHandler. Within one process the binder is the implementation itself. */
public interface RemoteErrorHandler extends IInterface {
    void handleError(DownloadInfo info, BaseException e, int code) throws RemoteException;

    abstract class Stub extends Binder implements RemoteErrorHandler {
        public Stub() {
            // The descriptor string keys in-process lookups, so it must stay identical on both
            // sides.
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteErrorHandler");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
