/*
 * Registers the device with the server and stores the returned device, install and ssid
 * identifiers through HeaderManager. run posts the loaded header, a tag and a generation time to
 * the register URL. A missing header or a null response counts as failure. Re-registration is due
 * 6 hours after the stored register time while SessionManager reports playing, and 12 hours after
 * it otherwise. The retry table is chosen by the device ID state.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterTask extends TaskBase {

    private HeaderManager headerSource;
    private SessionManager rules;
    /**
     * Backoff tables in milliseconds, package-visible so AcConfigTask and AbConfigTask reuse the
     * short and long ones.
     */
    static final long[] intervalsShort = {60000, 60000, 60000, 120000, 120000, 120000, 180000, 180000};
    static final long[] intervalsLong = {180000, 180000, 360000, 360000, 540000, 540000};
    private final static long[] intervalsDefault = {10000, 10000, 20000, 20000, 60000, 60000, 180000, 180000, 540000, 540000};

    RegisterTask(Context context, HeaderManager headerSource, SessionManager rules) {
        super(context);
        this.headerSource = headerSource;
        this.rules = rules;
    }

    @Override
    long getInterval() {
        // Example: registered at time T while playing, the next registration is due at T +
        // 21600000.
        long interval = rules.isPlaying() ? 6 * 3600000 : 12 * 3600000;
        return headerSource.getRegisterTime() + interval;
    }

    @Override
    long[] getIntervals() {
        long[] intervals;
        int deviceIdState = headerSource.getDeviceIdState();
        switch (deviceIdState) {
            case 0:
                intervals = intervalsDefault;
                break;
            case 1:
                intervals = intervalsLong;
                break;
            case 2:
                intervals = intervalsShort;
                break;
            // Unknown states are logged and fall back to the long table.
            default:
                TeaLog.printError(null);
                intervals = intervalsLong;
                break;
        }
        return intervals;
    }

    @Override
    boolean run() throws JSONException {
        JSONObject regReq = new JSONObject();
        JSONObject header = headerSource.getHeaderIfLoaded();
        if (header == null) {
            TeaLog.printError(null);
            return false;
        }
        regReq.put("magic_tag", "ss_app_log");
        regReq.put("header", header);
        regReq.put("_gen_time", System.currentTimeMillis());
        String regUrl = NetworkClient.getConfig().getRegisterUrl();
        final String url = UrlBuilder.buildUrl(context, headerSource.getHeaderIfLoaded(), regUrl, true, AppLog.urlParams);
        JSONObject regRsp = NetworkClient.post(url, regReq);

        if (regRsp != null) {
            // Absent fields become empty strings, and saveRegisterInfo's answer is the run's
            // result.
            String deviceId = regRsp.optString("device_id", "");
            String iid = regRsp.optString("install_id", "");
            String ssid = regRsp.optString("ssid", "");
            return headerSource.saveRegisterInfo(regRsp, deviceId, iid, ssid);
        }

        return false;
    }

    @Override
    boolean isRepeat() {
        return true;
    }

    @Override
    String getTag() {
        return "r";
    }
}
