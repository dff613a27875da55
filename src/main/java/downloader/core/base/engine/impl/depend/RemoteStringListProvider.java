package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The cross-process form of a StringListProvider. Within one process the binder is the implementation itself. */
public interface RemoteStringListProvider extends IInterface {
    boolean request(RemoteStringListCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements RemoteStringListProvider {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteStringListProvider");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
