/*
 * Stand-in for the AIDL interface of ASUS's supplementary-id service (com.asus.msa.SupplementaryDID),
 * which lives outside the repo: the member AsusDidFetcher calls, in the shape AIDL gives an
 * interface, so a binder the service hands back is read the same way whether it is local or a
 * proxy.
 */
package com.bytedance.embedapplog;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call, getOaid, sent as FIRST_CALL_TRANSACTION. asInterface hands
 * back the local object or a Proxy. The Proxy writes the descriptor token, rethrows any exception
 * the reply carries, reads a string, and recycles both parcels.
 */
public interface ISupplementaryDid extends IInterface {

    String getOaid() throws RemoteException;

    abstract class Stub extends Binder implements ISupplementaryDid {
        private static final String DESCRIPTOR = "com.bytedance.embedapplog.ISupplementaryDid";
        private static final int GET_OAID = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISupplementaryDid asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISupplementaryDid ? (ISupplementaryDid) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != GET_OAID) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(getOaid());
            return true;
        }

        private static final class Proxy implements ISupplementaryDid {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(GET_OAID, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
