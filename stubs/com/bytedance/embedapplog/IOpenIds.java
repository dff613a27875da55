/*
 * Stand-in for the AIDL interface of Huawei's OAID service (com.huawei.hwid), which lives outside
 * the repo: the members IdHelper calls, in the shape AIDL gives an interface, so a binder the
 * service hands back is read the same way whether it is local or a proxy.
 */
package com.bytedance.embedapplog;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for reading an id and a tracking-limit flag. asInterface returns the binder's
 * own object when it lives in this process, otherwise a Proxy. The Proxy writes the descriptor
 * token, sends transaction code GET_OAID or IS_TRACKING_LIMITED, and rethrows any exception
 * written in the reply. It reads the flag as an int, where nonzero means true. Stub.onTransact
 * checks the token, writes "no exception" and then the answer, and passes any other code to
 * Binder.
 */
public interface IOpenIds extends IInterface {

    String getOaid() throws RemoteException;

    boolean isTrackingLimited() throws RemoteException;

    abstract class Stub extends Binder implements IOpenIds {
        private static final String DESCRIPTOR = "com.bytedance.embedapplog.IOpenIds";
        private static final int GET_OAID = IBinder.FIRST_CALL_TRANSACTION;
        private static final int IS_TRACKING_LIMITED = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenIds asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenIds ? (IOpenIds) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != GET_OAID && code != IS_TRACKING_LIMITED) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            if (code == GET_OAID) {
                reply.writeString(getOaid());
            } else {
                reply.writeInt(isTrackingLimited() ? 1 : 0);
            }
            return true;
        }

        private static final class Proxy implements IOpenIds {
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
                Parcel reply = call(GET_OAID);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isTrackingLimited() throws RemoteException {
                Parcel reply = call(IS_TRACKING_LIMITED);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
