/*
 * Funnels vendor push results into the app-wide DmClientViewMode. A token and its vendor type
 * become a PushTokenVO, and an incoming push triggers registerWithLogin.
 */
package com.pririvan.clocall.push;

import com.pririvan.clocall.App;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.viewmode.DmClientViewMode;
import com.pririvan.clocall.vo.PushTokenVO;

public abstract class BasePushManager {

    // 绑定接口
    public void bindPushInfo(String token, String pushType) {
        Logger.debug("====>>> bindPushInfo, userId:" + token + ", pushType:" + pushType);
        // A null token is passed through unchanged; the receivers use null to report a failed
        // registration.
        App.Companion.getInstance().getAppViewModelProvider().get(DmClientViewMode.class).setPushTokenVo(new PushTokenVO(token, pushType));
    }

    public void registerPushOnLogin() {
        App.Companion.getInstance().getAppViewModelProvider().get(DmClientViewMode.class).registerWithLogin();
    }

    // 解绑接口
    public void unregisterPush() {

    }
}
