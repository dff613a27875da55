/*
 * Concrete provider that binds one vendor service component by action and class name and converts
 * the binder through the ISupplementaryDid stub. It then reads the OAID from that interface; the
 * base class does the install check, binding and wrapping.
 */
package com.bytedance.embedapplog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

final class AsusDidFetcher extends AbstractServiceIdProvider<ISupplementaryDid>{
    AsusDidFetcher() {
        super("com.asus.msa.SupplementaryDID");
    }

    @Override
    protected ServiceConnector.BinderConverter<ISupplementaryDid, String> createConverter() {
        return new ServiceConnector.BinderConverter<ISupplementaryDid, String>() {
            @Override
            public ISupplementaryDid asInterface(IBinder binder) {
                return ISupplementaryDid.Stub.asInterface(binder);
            }

            @Override
            public String getId(ISupplementaryDid iSupplementaryDid) throws RemoteException {
                // A null interface yields a null ID, which the base class turns into a null
                // result.
                if(iSupplementaryDid==null)return null;
                String id=iSupplementaryDid.getOaid();
                return id;
            }
        };
    }

    @Override
    protected Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.asus.msa.action.ACCESS_DID");
        // The component names both package and class, so only that exact service is bound. Its
        // package string matches the one passed to super for the install check.
        intent.setComponent(new ComponentName("com.asus.msa.SupplementaryDID","com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
        return intent;
    }
}
