/*
 * Defines a binder interface whose one call, dispatch, carries an optional Bundle between
 * processes. asInterface returns the object itself when the binder is local and otherwise wraps it
 * in a Proxy. The Proxy writes the interface token, a presence flag and the bundle in that order,
 * and Stub.onTransact reads them back the same way before calling the implementation. A fallback
 * implementation, stored at most once, takes calls the remote side reports as unhandled.
 */
package app.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMcsSdkService extends IInterface {
  void dispatch(Bundle bundle) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IMcsSdkService {
    private static final String DESCRIPTOR = "com.mcs.aidl.IMcsSdkService";
    
    static final int TRANSACTION_dispatch = 1;
    
    /**
     * Registering under the descriptor makes queryLocalInterface return this object, so
     * same-process callers skip the Proxy.
     */
    public Stub() {
      attachInterface(this, "com.mcs.aidl.IMcsSdkService");
    }
    
    public static IMcsSdkService asInterface(IBinder binder) {
      // A null binder gives null; anything that is not a local IMcsSdkService is wrapped in a new
      // Proxy on each call.
      if (binder == null)
        return null; 
      IInterface localInterface = binder.queryLocalInterface("com.mcs.aidl.IMcsSdkService");
      if (localInterface != null && localInterface instanceof IMcsSdkService)
        return (IMcsSdkService)localInterface; 
      return new Proxy(binder);
    }
    
    public static IMcsSdkService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    public static boolean setDefaultImpl(IMcsSdkService impl) {
      // Only the first non-null implementation is kept; a null argument or any later call returns
      // false and changes nothing.
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      } 
      return false;
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      Bundle bundle;
      if (code != 1) {
        if (code != 1598968902)
          return super.onTransact(code, data, reply, flags); 
        reply.writeString("com.mcs.aidl.IMcsSdkService");
        return true;
      } 
      data.enforceInterface("com.mcs.aidl.IMcsSdkService");
      // Reads the flag the Proxy wrote before the bundle: 0 means the caller passed null and no
      // bundle data follows.
      if (data.readInt() != 0) {
        bundle = Bundle.CREATOR.createFromParcel(data);
      } else {
        bundle = null;
      } 
      dispatch(bundle);
      reply.writeNoException();
      return true;
    }
    
    private static class Proxy implements IMcsSdkService {
      public static IMcsSdkService sDefaultImpl;
      
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor() {
        return "com.mcs.aidl.IMcsSdkService";
      }
      
      public void dispatch(Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.mcs.aidl.IMcsSdkService");
          if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          } 
          boolean handled = this.mRemote.transact(1, data, reply, 0);
          // If transact returns false and a fallback is set, the call runs on the fallback in this
          // process and no reply is read.
          if (!handled && IMcsSdkService.Stub.getDefaultImpl() != null) {
            IMcsSdkService.Stub.getDefaultImpl().dispatch(bundle);
            return;
          } 
          // Rethrows here any exception the remote side recorded in the reply.
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
  
  class DefaultImpl implements IMcsSdkService {
    public void dispatch(Bundle bundle) {}
    
    public IBinder asBinder() {
      return null;
    }
  }
}
