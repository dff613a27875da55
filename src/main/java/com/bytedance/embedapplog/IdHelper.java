/*
 * Reads an OAID and its tracking-limit flag for a vendor detected by an installed ID package.
 * readOaidInfo first tries two Settings.Global keys on API 24 and later, then binds the vendor's
 * OpenIDs service through ServiceConnector. fetchId exposes this as an IdProvider, and isSupported
 * gates it on the package check. TimedIdResult carries a version value recorded alongside the ID.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

final class IdHelper implements IdProvider{
    /**
     * Static, so one cached answer is shared by all instances, since it describes the device
     * rather than one provider.
     */
    private static final CachedCheck<Boolean> huaweiInstalled=new CachedCheck<Boolean>() {
        @Override
        protected Boolean compute(Object... args) {
            return ExecutorUtil.isPackageInstalled((Context) args[0],"com.huawei.hwid");
        }
    };
    static boolean isHuaweiIdInstalled(Context context){
        if (context == null) {
            return false;
        }
        return huaweiInstalled.get(context).booleanValue();
    }

    /**
     * Returns 0 when the package is missing or the lookup fails, so 0 means "no version known".
     */
    private static int getHuaweiVersionCode(Context context){
        try{
            PackageInfo pi= context.getPackageManager().getPackageInfo("com.huawei.hwid",0);
            return pi==null?0:pi.versionCode;
        }catch(Throwable ex){
            ex.printStackTrace();
        }
        return 0;
    }

    @Nullable
    private static Pair<String,Boolean> queryHuaweiOaid(final Context context){
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
        // Binds by action, restricted to the vendor package. The converter returns both the OAID
        // and the tracking flag from one binder round.
        ServiceConnector<Pair<String, Boolean>, IOpenIds> connector = new ServiceConnector<Pair<String, Boolean>, IOpenIds>(context,intent, new ServiceConnector.BinderConverter<IOpenIds, Pair<String, Boolean>>() {
            @Override
            public IOpenIds asInterface(IBinder binder) {
                return IOpenIds.Stub.asInterface(binder);
            }

            @Override
            public Pair<String, Boolean> getId(IOpenIds iOpenIds) throws RemoteException {
                if(iOpenIds==null)return null;
                String id = iOpenIds.getOaid();
                Boolean tracking = iOpenIds.isTrackingLimited();
                return new Pair<String, Boolean>(id,tracking);
            }
        });
        return connector.execute();
    }

    @Nullable
    @WorkerThread
    public TimedIdResult readOaidInfo(Context context){
        // Read the OAID from Settings.Global first, then fall back to the HMS service
        TimedIdResult info=new TimedIdResult();
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                String id = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
                String tracking=Settings.Global.getString(context.getContentResolver(), "pps_track_limit");
                // Only a non-empty ID ends the lookup here; an empty or missing setting falls
                // through to the service query. parseBoolean treats null and anything other than
                // "true" (in any case) as false.
                if(!TextUtils.isEmpty(id)){
                    info.id=id;
                    info.trackingLimited=Boolean.parseBoolean(tracking);
                    info.huaweiVersion = 202003021704L;
                    return info;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // If the service also gives nothing, the result is still a non-null TimedIdResult, with id
        // unset and huaweiVersion 0.
        Pair<String,Boolean> huawei= queryHuaweiOaid(context);
        if(huawei!=null){
            info.id=huawei.first;
            info.trackingLimited=huawei.second;
            info.huaweiVersion = getHuaweiVersionCode(context);
        }
        return info;
    }

    @Override
    public boolean isSupported(Context context) {
        return isHuaweiIdInstalled(context);
    }

    @Override
    @Nullable
    @WorkerThread
    public IdProvider.IdResult fetchId(Context context) {
        return readOaidInfo(context);
    }

    static class TimedIdResult extends IdProvider.IdResult{
        /**
         * Stays 0 unless an ID source was found.
         */
        long huaweiVersion=0;
    }
}
