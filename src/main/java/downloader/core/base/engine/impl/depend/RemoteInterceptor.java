package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The cross-process form of a download interceptor. Within one process the binder is the implementation itself. */
public interface RemoteInterceptor extends IInterface {
    boolean shouldIntercept(DownloadInfo info) throws RemoteException;

    void intercept(DownloadInfo info) throws RemoteException;

    abstract class Stub extends Binder implements RemoteInterceptor {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteInterceptor");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
