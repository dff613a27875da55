package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The cross-process form of a task's monitor dependency. Within one process the binder is the implementation itself. */
public interface RemoteJsonConfig extends IInterface {
    void applyConfig(String json) throws RemoteException;

    int[] getIds() throws RemoteException;

    String getConfig() throws RemoteException;

    abstract class Stub extends Binder implements RemoteJsonConfig {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteJsonConfig");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
