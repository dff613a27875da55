package com.pririvan.clocall.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pririvan.clocall.App;
import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.vo.UserInfoVO;

/**
 * The app's one settings store, in SharedPreferences: the signed-in user (UserInfoVO, whose
 * authorization is the company token), the contact mirror's last update time, the notify-permission
 * flag, the device id and whether SIP was stopped.
 */
public class AppConfig {
    private static final String PREFS_NAME = "app_config";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_LAST_CONTACT_UPDATE = "last_contact_update_millis";
    private static final String KEY_READ_NOTIFY_PERMISSIONS = "read_notify_permissions";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_STOP_SIP = "stop_sip";

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return App.Companion.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasUserInfo() {
        return getUserInfo() != null;
    }

    /**
     * Null while nobody is signed in.
     */
    public UserInfoVO getUserInfo() {
        return JsonUtils.parseObject(prefs().getString(KEY_USER_INFO, null), UserInfoVO.class);
    }

    public void setUserInfo(UserInfoVO userInfo) {
        prefs().edit().putString(KEY_USER_INFO, userInfo == null ? null : JSON.toJSONString(userInfo)).apply();
    }

    /**
     * The company token, which HttpUtils sends with each request.
     */
    public String getToken() {
        UserInfoVO userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getAuthorization();
    }

    /**
     * Stores the company token as the user's authorization, so the user counts as a company user.
     */
    public void setToken(String token) {
        UserInfoVO userInfo = getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfoVO();
        }
        userInfo.setAuthorization(token);
        setUserInfo(userInfo);
    }

    public void setAuthorization(String token) {
        setToken(token);
    }

    /**
     * Signs the user out: drops the user and the SIP flag. The device id, the contact update time
     * and the notify-permission flag belong to the device and stay.
     */
    public void clearAll() {
        prefs().edit().remove(KEY_USER_INFO).remove(KEY_STOP_SIP).apply();
    }

    public long getLastContactUpdateMillis() {
        return prefs().getLong(KEY_LAST_CONTACT_UPDATE, 0L);
    }

    public void setLastContactUpdateMillis(long millis) {
        prefs().edit().putLong(KEY_LAST_CONTACT_UPDATE, millis).apply();
    }

    /**
     * True until the user asks not to be asked again.
     */
    public boolean isReadNotifyPermissions() {
        return prefs().getBoolean(KEY_READ_NOTIFY_PERMISSIONS, true);
    }

    public void disableReadNotifyPermissions() {
        prefs().edit().putBoolean(KEY_READ_NOTIFY_PERMISSIONS, false).apply();
    }

    /**
     * The stored (encoded) form that DeviceIdManager writes.
     */
    public String getDeviceId() {
        return prefs().getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        prefs().edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public boolean isStopSip() {
        return prefs().getBoolean(KEY_STOP_SIP, false);
    }

    public void setStopSip(boolean stopSip) {
        prefs().edit().putBoolean(KEY_STOP_SIP, stopSip).apply();
    }
}
