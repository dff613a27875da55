/*
 * Binder interface that delivers a download event to an object that may live in another process.
 * The event is a DownloadInfo, a BaseException and an int code. Proxy flattens the three arguments
 * into a Parcel and calls transact with code 1. Stub.onTransact rebuilds them in the same order
 * and calls onDownloadEvent, which a subclass supplies. Either object may be null, so each is
 * preceded by an int flag: 1 when present, 0 when absent. asInterface returns a same-process Stub
 * directly and wraps any other Binder in a Proxy.
 */
package downloader.aidl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface DownloadAidlDepend extends IInterface {
    void onDownloadEvent(DownloadInfo info, BaseException exception, int code) throws RemoteException;

    public abstract static class Stub extends Binder implements DownloadAidlDepend {

        public Stub() {
            attachInterface(this, "com.ss.android.socialbase.downloader.depend.IDownloadAidlDepend");
        }

        public static DownloadAidlDepend getDefaultImpl() {
            // Reads the static field shared by every Proxy; it stays null until Proxy.sDefaultImpl
            // is assigned.
            return Proxy.sDefaultImpl;
        }

        public static DownloadAidlDepend asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.ss.android.socialbase.downloader.depend.IDownloadAidlDepend");
                return iin != null && iin instanceof DownloadAidlDepend ? (DownloadAidlDepend) iin : new Proxy(binder);
            }
        }

        /*
         * 远程调用
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // Codes other than 1 and this one fall to Binder's default handling. This one is
                // answered with the descriptor string only.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.ss.android.socialbase.downloader.depend.IDownloadAidlDepend");
                    return true;
                }
            } else {
                data.enforceInterface("com.ss.android.socialbase.downloader.depend.IDownloadAidlDepend");
                DownloadInfo info;
                // A nonzero flag means the Proxy wrote a DownloadInfo next. Zero means null and
                // nothing follows, so the exception flag is the next int read.
                if (data.readInt() != 0) {
                    info = DownloadInfo.CREATOR.createFromParcel(data);
                } else {
                    info = null;
                }

                BaseException exception;
                if (data.readInt() != 0) {
                    exception = BaseException.CREATOR.createFromParcel(data);
                } else {
                    exception = null;
                }

                // The int code is read last because the Proxy writes it after both objects.
                this.onDownloadEvent(info, exception, data.readInt());
                reply.writeNoException();
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements DownloadAidlDepend {
            public static DownloadAidlDepend sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /*
             * 远程调用
             */
            @Override
            public void onDownloadEvent(DownloadInfo info, BaseException exception, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.IDownloadAidlDepend");
                    // The layout is flag 1 then the object, or flag 0 alone; the Stub reads the
                    // same layout back.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (exception != null) {
                        data.writeInt(1);
                        exception.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeInt(code);
                    // On a handled transaction, or with no default implementation set,
                    // readException rethrows any remote failure and the method ends.
                    if (this.mRemote.transact(1, data, reply, 0) || DownloadAidlDepend.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    DownloadAidlDepend.Stub.getDefaultImpl().onDownloadEvent(info, exception, code);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}
