/*
 * Binder interface for one cross-process call that takes two ints and returns a long. Stub decodes
 * transaction 1, hands the two ints to calculateRetryDelay (supplied by a subclass) and writes the
 * long back. Proxy encodes the same two ints in the same order and reads the long. asInterface
 * returns a same-process Stub directly and wraps any other Binder in a Proxy.
 */
package downloader.aidl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RetryDelayCalculator extends IInterface {
    long calculateRetryDelay(int first, int second) throws RemoteException;

    public abstract static class Stub extends Binder implements RetryDelayCalculator {

        public Stub() {
            attachInterface(this, "com.ss.android.socialbase.downloader.depend.IRetryDelayTimeAidlCalculator");
        }

        public static RetryDelayCalculator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static RetryDelayCalculator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.ss.android.socialbase.downloader.depend.IRetryDelayTimeAidlCalculator");
                return iin != null && iin instanceof RetryDelayCalculator ? (RetryDelayCalculator) iin : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.ss.android.socialbase.downloader.depend.IRetryDelayTimeAidlCalculator");
                    return true;
                }
            } else {
                data.enforceInterface("com.ss.android.socialbase.downloader.depend.IRetryDelayTimeAidlCalculator");
                // Java evaluates arguments left to right, so the first readInt fills first and the
                // second fills second, matching the Proxy's write order.
                long delay = this.calculateRetryDelay(data.readInt(), data.readInt());
                reply.writeNoException();
                // Written after writeNoException, so the Proxy's readException and then readLong
                // consume the reply in the same order.
                reply.writeLong(delay);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements RetryDelayCalculator {
            public static RetryDelayCalculator sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public long calculateRetryDelay(int first, int second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long delay;
                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.IRetryDelayTimeAidlCalculator");
                    data.writeInt(first);
                    data.writeInt(second);
                    // A false return with a default implementation set reroutes the call to that
                    // local object. With none set, the reply is read anyway.
                    if (!this.mRemote.transact(1, data, reply, 0) && RetryDelayCalculator.Stub.getDefaultImpl() != null) {
                        delay = RetryDelayCalculator.Stub.getDefaultImpl().calculateRetryDelay(first, second);
                        return delay;
                    }

                    reply.readException();
                    delay = reply.readLong();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even if readException
                    // rethrows a remote failure.
                    reply.recycle();
                    data.recycle();
                }

                return delay;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}
