package com.heytap.msp.push.callback;

/**
 * Stand-in for the OPPO (Heytap) push SDK (not served): results of the SDK's calls; code 0 is
 * success.
 */
public interface ICallBackResultService {

    void onRegister(int responseCode, String registerID);

    void onUnRegister(int responseCode);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);
}
