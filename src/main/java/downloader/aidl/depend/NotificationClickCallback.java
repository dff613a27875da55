/*
 * Binder interface for three notification click actions: open, retry and delete. Each takes a
 * possibly null DownloadInfo and returns a boolean across processes. Proxy writes a presence flag
 * and the DownloadInfo into a Parcel, transacts with a per-action code, and reads back an
 * exception header and an int result. Stub.onTransact switches on that code, rebuilds the
 * DownloadInfo and calls the matching method, which a subclass supplies. asInterface returns a
 * same-process Stub directly and wraps any other Binder in a Proxy. NotificationClickHandler
 * declares the same three methods without Binder.
 */
package downloader.aidl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface NotificationClickCallback extends IInterface {
    /**
     * 点击打开
     */
    boolean onClickOpen(DownloadInfo downloadInfo) throws RemoteException;

    /**
     * 点击继续下载
     */
    boolean onClickRetry(DownloadInfo downloadInfo) throws RemoteException;

    /**
     * 点击删除
     */
    boolean onClickDelete(DownloadInfo downloadInfo) throws RemoteException;

    public abstract static class Stub extends Binder implements NotificationClickCallback {

        public Stub() {
            // Registering under the descriptor lets asInterface return this object itself when
            // called in the same process.
            attachInterface(this, "com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
        }

        public static NotificationClickCallback getDefaultImpl() {
            // Returns the static field shared by all Proxy instances, which is null until
            // assigned. It is the local fallback when transact returns false.
            return Proxy.sDefaultImpl;
        }

        public static NotificationClickCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                return iin != null && iin instanceof NotificationClickCallback ? (NotificationClickCallback) iin : new Proxy(binder);
            }
        }

        /*
         * 远程调用
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes map as 1 delete, 2 open, 3 retry, which differs from the order the methods are
            // declared in. Proxy and Stub must keep the same mapping, or a click would run the
            // wrong action.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        // Any unknown code goes to Binder's default handling; this one returns
                        // only the descriptor string.
                        if (code != 1598968902) {
                            return super.onTransact(code, data, reply, flags);
                        } else {
                            reply.writeString("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                            return true;
                        }
                    } else {
                        // Retry branch (code 3): the token is checked, then a presence flag is
                        // read, then a DownloadInfo only if that flag is nonzero.
                        data.enforceInterface("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                        DownloadInfo retryInfo;
                        if (data.readInt() != 0) {
                            retryInfo = DownloadInfo.CREATOR.createFromParcel(data);
                        } else {
                            retryInfo = null;
                        }

                        boolean retryResult = this.onClickRetry(retryInfo);
                        reply.writeNoException();
                        // Booleans travel as int 1 or 0, and the Proxy treats any nonzero int as
                        // true.
                        reply.writeInt(retryResult ? 1 : 0);
                        return true;
                    }
                } else {
                    // Open branch (code 2), decoded exactly like retry.
                    data.enforceInterface("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                    DownloadInfo openInfo;
                    if (data.readInt() != 0) {
                        openInfo = DownloadInfo.CREATOR.createFromParcel(data);
                    } else {
                        openInfo = null;
                    }

                    boolean openResult = this.onClickOpen(openInfo);
                    reply.writeNoException();
                    reply.writeInt(openResult ? 1 : 0);
                    return true;
                }
            } else {
                data.enforceInterface("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                DownloadInfo deleteInfo;
                if (data.readInt() != 0) {
                    deleteInfo = DownloadInfo.CREATOR.createFromParcel(data);
                } else {
                    deleteInfo = null;
                }

                boolean deleteResult = this.onClickDelete(deleteInfo);
                reply.writeNoException();
                reply.writeInt(deleteResult ? 1 : 0);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side: each method marshals one DownloadInfo and blocks on transact with flags 0
         * until the remote method returns.
         */
        private static class Proxy implements NotificationClickCallback {
            public static NotificationClickCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /*
             * 远程调用
             */
            @Override
            public boolean onClickDelete(DownloadInfo downloadInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                    // Writes presence flag 1 plus the object, or flag 0 alone when downloadInfo is
                    // null; the Stub reads it in this order.
                    if (downloadInfo != null) {
                        data.writeInt(1);
                        downloadInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Uses code 1, which the Stub routes to onClickDelete. If transact returns
                    // false and a default implementation is set, that local object answers
                    // instead.
                    if (!this.mRemote.transact(1, data, reply, 0) && NotificationClickCallback.Stub.getDefaultImpl() != null) {
                        return NotificationClickCallback.Stub.getDefaultImpl().onClickDelete(downloadInfo);
                    }

                    // readException rethrows any exception the remote method reported, before the
                    // result int is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both Parcels return to the pool on every exit, including the early return
                    // from the fallback.
                    reply.recycle();
                    data.recycle();
                }
            }

            /*
             * 远程调用
             */
            @Override
            public boolean onClickOpen(DownloadInfo downloadInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                    if (downloadInfo != null) {
                        data.writeInt(1);
                        downloadInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The Stub routes code 2 to onClickOpen; the fallback and reply handling match
                    // onClickDelete.
                    if (!this.mRemote.transact(2, data, reply, 0) && NotificationClickCallback.Stub.getDefaultImpl() != null) {
                        return NotificationClickCallback.Stub.getDefaultImpl().onClickOpen(downloadInfo);
                    }

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /*
             * 远程调用
             */
            @Override
            public boolean onClickRetry(DownloadInfo downloadInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.INotificationClickAidlCallback");
                    if (downloadInfo != null) {
                        data.writeInt(1);
                        downloadInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // The Stub routes code 3 to onClickRetry; the fallback and reply reading match
                    // the other two methods.
                    if (!this.mRemote.transact(3, data, reply, 0) && NotificationClickCallback.Stub.getDefaultImpl() != null) {
                        return NotificationClickCallback.Stub.getDefaultImpl().onClickRetry(downloadInfo);
                    }

                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote Binder, not this Proxy, so passing it on hands over the
                // original remote object.
                return this.mRemote;
            }
        }
    }
}
