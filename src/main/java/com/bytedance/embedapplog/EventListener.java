/*
 * Callbacks a host implements to learn of device info, user ids, launches and each event name
 * along with its session.
 */
package com.bytedance.embedapplog;

import org.json.JSONObject;

/**
 * Told of device info, user ids, launches and events.
 */
public interface EventListener {

    void notifyDeviceInfo(boolean newUser, JSONObject devInfo);

    /**
     * Hands over the user's unique id and five other ids in one call, each as its own string, with
     * the new-user flag.
     */
    void notifyUserInfo(boolean newUser, String userUniqueID, String installID, String ssID, String deviceID, String udid, String openID);

    void notifyLaunch(boolean firstLaunch, JSONObject userInfo);

    void notifyEvent(String sessionId, String uniqueId, String eventName);
}
