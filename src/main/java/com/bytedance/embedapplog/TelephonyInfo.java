/*
 * Adds carrier, mcc_mnc and udid header fields from the telephony service, taking the udid either
 * from the device or from Config depending on a Config flag.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

class TelephonyInfo extends BaseHeaderProvider {
    private final Context context;
    private final Config config;

    TelephonyInfo(Context context, Config config) {
        super(true, false);
        this.context = context;
        this.config = config;

    }

    @Override
    protected boolean load(JSONObject json) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, load returns false and adds nothing.
        if (tm != null) {
            String carrier = null, mccMnc = null, deviceId = null;
            // Any exception in these lookups is logged and makes load return false, but fields
            // already put into json before it stay there.
            try {
                carrier = tm.getNetworkOperatorName();
                HeaderManager.putIfNotEmpty(json, "carrier", carrier);
                mccMnc = tm.getNetworkOperator();
                HeaderManager.putIfNotEmpty(json, "mcc_mnc", mccMnc);
                // With the flag off, the udid is read from Config and the telephony service is not
                // asked for a device ID.
                if (config.isUdidFromTelephony()) {
                    deviceId = DeviceIdUtil.getDeviceId(tm);
                } else {
                    deviceId = config.getUdid();
                }
                HeaderManager.putIfNotEmpty(json, "udid", deviceId);
            } catch (Exception e) {
                TeaLog.printError(e);
                return false;
            }
            return true;
        }
        return false;
    }
}
