/*
 * Logs a debug marker when logging is on, then returns the telephony device ID straight from the
 * given manager.
 */
package com.bytedance.embedapplog;

import android.telephony.TelephonyManager;

public class DeviceIdUtil {
    public static String getDeviceId(TelephonyManager manager) {
        if ( TeaLog.logEnabled) {
            TeaLog.debug("SensitiveUtils gDI c", null);
        }
        return manager.getDeviceId();
    }
}
