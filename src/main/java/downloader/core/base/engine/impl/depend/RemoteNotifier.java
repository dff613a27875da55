/*
 * Declares the binder interface for showing a task's notification, checking notification
 * permission and reading the channel id across processes. The nested Stub attaches itself so
 * in-process callers get it directly.
 */
package downloader.core.base.engine.impl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The cross-process form of a Notifier. Within one process the binder is the implementation itself. */
public interface RemoteNotifier extends IInterface {
    void onNotify(int id, DownloadInfo info, String title, String body) throws RemoteException;

    boolean checkPermission(boolean force) throws RemoteException;

    String getChannelId() throws RemoteException;

    abstract class Stub extends Binder implements RemoteNotifier {
        public Stub() {
            // Must match the descriptor callers look up, or they get no local object.
            attachInterface(this, "downloader.core.base.engine.impl.depend.RemoteNotifier");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
