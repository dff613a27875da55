package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The cross-process form of an Action. Within one process the binder is the implementation itself. */
public interface RemoteAction extends IInterface {
    void execute() throws RemoteException;

    abstract class Stub extends Binder implements RemoteAction {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteAction");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
