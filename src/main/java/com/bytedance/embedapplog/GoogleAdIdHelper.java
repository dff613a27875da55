/*
 * Looks up the advertising ID once per process, using double-checked locking on a volatile field.
 * It asks AdvertisingIdClient first and falls back to the "google_aid" value in the stats
 * preferences when that gives nothing. When the lookup succeeds and differs from the stored value,
 * the new value is written back.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdHelper {
    private static volatile String cachedAdId;

    public static String getAdId(Context context,Config config) {
        if (TextUtils.isEmpty(cachedAdId)) {
            synchronized (GoogleAdIdHelper.class) {
                if (!TextUtils.isEmpty(cachedAdId)) {
                    return cachedAdId;
                }

                String adId=null;
                try {

                    AdvertisingIdClient.Info info= AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null) {
                        adId = info.getId();
                    }
                }catch (Throwable ex){
                    // Missing Play services classes are expected and stay silent. Any other
                    // failure is printed, and the lookup falls back to the stored value.
                    if(!(ex instanceof ClassNotFoundException)&&!(ex instanceof NoClassDefFoundError)) {
                        ex.printStackTrace();
                    }
                }
                if(TextUtils.isEmpty(adId)){
                    adId=config.getStatsPrefs().getString("google_aid",null);
                }else{
                    String local=config.getStatsPrefs().getString("google_aid",null);
                    if(!TextUtils.equals(local,adId)){
                        saveAdId(context,adId,config);
                    }
                }
                // A null result is cached as well, but the outer isEmpty check makes the next call
                // try again.
                cachedAdId=adId;
            }
        }
        return cachedAdId;
    }


    private static void saveAdId(Context context, String adId,Config config){
        if(TextUtils.isEmpty(adId)||context==null){
            return;
        }

        SharedPreferences.Editor editor=config.getStatsPrefs().edit();
        editor.putString("google_aid",adId).apply();
    }
}
