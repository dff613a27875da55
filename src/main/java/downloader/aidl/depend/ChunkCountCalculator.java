/*
 * Binder interface for one cross-process call: a long goes in and an int comes back from
 * calculateChunkCount. Stub is the receiving side. Its onTransact decodes transaction 1 and calls
 * calculateChunkCount, which a subclass supplies. Proxy is the sending side: it writes the long
 * into a Parcel and transacts with the remote Binder. asInterface returns a same-process Stub as
 * is and wraps any other Binder in a Proxy.
 */
package downloader.aidl.depend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChunkCountCalculator extends IInterface {
    int calculateChunkCount(long length) throws RemoteException;

    public abstract static class Stub extends Binder implements ChunkCountCalculator {

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // same-process callers skip Parcel marshalling.
            attachInterface(this, "com.ss.android.socialbase.downloader.depend.IChunkCntAidlCalculator");
        }

        public static ChunkCountCalculator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static ChunkCountCalculator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.ss.android.socialbase.downloader.depend.IChunkCntAidlCalculator");
                return iin != null && iin instanceof ChunkCountCalculator ? (ChunkCountCalculator) iin : new Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // Codes other than 1 and this one go to Binder's default handling. This one is
                // answered with the descriptor string alone.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString("com.ss.android.socialbase.downloader.depend.IChunkCntAidlCalculator");
                    return true;
                }
            } else {
                // Throws if the caller's interface token does not match, before any argument is
                // read.
                data.enforceInterface("com.ss.android.socialbase.downloader.depend.IChunkCntAidlCalculator");
                int result = this.calculateChunkCount(data.readLong());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ChunkCountCalculator {
            public static ChunkCountCalculator sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public int calculateChunkCount(long length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.ss.android.socialbase.downloader.depend.IChunkCntAidlCalculator");
                    data.writeLong(length);
                    // When transact returns false and a default implementation has been set, the
                    // call runs locally through it instead of reading the reply.
                    if (!this.mRemote.transact(1, data, reply, 0) && ChunkCountCalculator.Stub.getDefaultImpl() != null) {
                        result = ChunkCountCalculator.Stub.getDefaultImpl().calculateChunkCount(length);
                        return result;
                    }

                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Both pooled Parcels go back to the pool on every path, including the early
                    // return and a thrown RemoteException.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}
