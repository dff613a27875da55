/*
 * Binder interface that delivers two ints to onProcess in another process and returns nothing but
 * an exception status. Stub decodes transaction 1 and calls onProcess, which a subclass supplies.
 * Proxy writes the two ints and blocks on transact with flags 0 until the reply arrives.
 * asInterface returns a same-process Stub as is and wraps other Binders in a Proxy.
 */
package downloader.aidl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProcessAidlCallback extends IInterface {
    void onProcess(int first, int second) throws RemoteException;

    public abstract static class Stub extends Binder implements ProcessAidlCallback {

        public Stub() {
            attachInterface(this, "com.ss.android.socialbase.downloader.depend.ProcessAidlCallback");
        }

        public static ProcessAidlCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static ProcessAidlCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.ss.android.socialbase.downloader.depend.ProcessAidlCallback");
                return iin != null && iin instanceof ProcessAidlCallback ? (ProcessAidlCallback) iin : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.ss.android.socialbase.downloader.depend.ProcessAidlCallback");
                    return true;
                }
            } else {
                data.enforceInterface("com.ss.android.socialbase.downloader.depend.ProcessAidlCallback");
                // Java evaluates arguments left to right, so first and second arrive in the order
                // the Proxy wrote them.
                this.onProcess(data.readInt(), data.readInt());
                // Even with no return value, the stub writes an exception header, which the
                // Proxy's readException consumes.
                reply.writeNoException();
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ProcessAidlCallback {
            public static ProcessAidlCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void onProcess(int first, int second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.ProcessAidlCallback");
                    data.writeInt(first);
                    data.writeInt(second);
                    // A handled transaction, or one with no default implementation set, ends with
                    // readException, which rethrows any exception the remote side reported. Only a
                    // false transact with a default set falls through to the local call below.
                    if (this.mRemote.transact(1, data, reply, 0) || ProcessAidlCallback.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }

                    ProcessAidlCallback.Stub.getDefaultImpl().onProcess(first, second);
                } finally {
                    // Both Parcels are recycled on every exit, including the early return.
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
