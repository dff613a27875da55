/*
 * Hands out one process-wide ID. The first call loads "cdid" from the given preferences or, if
 * that is missing or empty, generates a random UUID and saves it. Later calls return the cached
 * value and ignore their argument.
 */
package com.bytedance.embedapplog;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

final class CdidHelper {
    private static final AtomicBoolean initialized=new AtomicBoolean(false);
    private static String cdid="";

    static synchronized String getCdid(SharedPreferences spf){
        // compareAndSet lets only the first call load. The method lock makes concurrent callers
        // wait until cdid is set.
        if(initialized.compareAndSet(false,true)) {
            cdid = spf.getString("cdid", "");
            if (TextUtils.isEmpty(cdid)) {
                cdid = UUID.randomUUID().toString();
                SharedPreferences.Editor spe = spf.edit();
                spe.putString("cdid", cdid).apply();
            }
        }
        return cdid;
    }
}
