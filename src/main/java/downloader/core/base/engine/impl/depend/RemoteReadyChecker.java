package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The cross-process form of a ReadyChecker. Within one process the binder is the implementation itself. */
public interface RemoteReadyChecker extends IInterface {
    boolean isReady() throws RemoteException;

    abstract class Stub extends Binder implements RemoteReadyChecker {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteReadyChecker");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
