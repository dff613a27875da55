package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The cross-process form of an ActionScheduler. Within one process the binder is the implementation itself. */
public interface RemoteActionScheduler extends IInterface {
    boolean schedule(long delayMillis, long intervalMillis, RemoteAction action) throws RemoteException;

    abstract class Stub extends Binder implements RemoteActionScheduler {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteActionScheduler");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
