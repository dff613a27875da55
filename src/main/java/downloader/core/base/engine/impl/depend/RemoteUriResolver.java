package downloader.core.base.engine.impl.depend;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The cross-process form of a UriResolver. Within one process the binder is the implementation itself. */
public interface RemoteUriResolver extends IInterface {
    Uri resolveUri(String fileName, String mimeType) throws RemoteException;

    abstract class Stub extends Binder implements RemoteUriResolver {
        public Stub() {
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteUriResolver");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
