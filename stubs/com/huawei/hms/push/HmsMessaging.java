package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.huawei.hms.aaid.HmsInstanceId;

import java.util.List;

/**
 * Stand-in for the Huawei HMS SDK (not served; HMS Core can't be had). Turning auto-init on
 * fetches the app's token and hands it to the app's push service, as HMS does.
 */
public class HmsMessaging {

    public static final String DEFAULT_TOKEN_SCOPE = "HCM";

    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enabled) {
        if (!enabled) {
            return;
        }
        Intent intent = new Intent(HmsMessageService.ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return;
        }
        intent.setClassName(context, services.get(0).serviceInfo.name);
        intent.putExtra(HmsMessageService.EXTRA_TOKEN,
                HmsInstanceId.getInstance(context).getToken(context.getPackageName(), DEFAULT_TOKEN_SCOPE));
        context.startService(intent);
    }
}
