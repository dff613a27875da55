package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** The cross-process form of a ListChecker. Within one process the binder is the implementation itself. */
public interface RemoteStringListCallback extends IInterface {
    void onStringList(List<String> list) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    abstract class Stub extends Binder implements RemoteStringListCallback {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteStringListCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
