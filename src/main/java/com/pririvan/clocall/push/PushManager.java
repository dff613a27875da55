/*
 * Picks one vendor push channel per process and drives its registration, unregistration and
 * notification-listener check. The lazily built singleton fixes the vendor once: OPPO, then Vivo,
 * then Xiaomi brand, then Huawei or Honor brand, falling back to Xiaomi. registerPush starts that
 * vendor's SDK. Tokens arrive through callbacks here for OPPO and Vivo, and through the receiver
 * classes for Xiaomi and Huawei; every path ends in bindPushInfo. unregisterPush switches on the
 * same stored type, so it targets the vendor that registerPush used.
 */
package com.pririvan.clocall.push;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.pririvan.clocall.ActivityTracker;
import com.pririvan.clocall.App;
import com.pririvan.clocall.R;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.service.NotificationCollectorService;
import com.pririvan.clocall.util.Logger;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushManager extends BasePushManager {

    public static final String PUSH_TYPE_XIAOMI = "xiaomi";
    public static final String PUSH_TYPE_HUAWEI = "huawei";
    public static final String PUSH_TYPE_OPPO = "oppo";
    public static final String PUSH_TYPE_VIVO = "vivo";

    /**
     * Set once in the constructor to one of the four PUSH_TYPE constants. Every vendor branch
     * below compares against it.
     */
    private final String pushType;

    public static boolean isXiaomiDevice() {
        // Build.BRAND is compared case-insensitively, so "Xiaomi" and "XIAOMI" both match.
        return "xiaomi".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHuaweiDevice() {
        // Honor devices are treated as Huawei and therefore use HMS.
        return "huawei".equalsIgnoreCase(Build.BRAND) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    private PushManager() {
        // SDK support checks run before brand checks, so SDK support outranks brand. Example: a
        // phone whose HeytapPushManager.isSupportPush is false but whose PushClient.isSupport is
        // true gets PUSH_TYPE_VIVO, even if its brand would match Xiaomi.
        if (isOppoPushSupported()) {
            pushType = PUSH_TYPE_OPPO;
        } else if (isVivoPushSupported()) {
            pushType = PUSH_TYPE_VIVO;
        } else if (isXiaomiDevice()) {
            pushType = PUSH_TYPE_XIAOMI;
        } else if (isHuaweiDevice()) {
            pushType = PUSH_TYPE_HUAWEI;
        } else {
            // Any device that matches none of the checks falls back to Xiaomi push.
            pushType = PUSH_TYPE_XIAOMI;
        }
    }

    private static PushManager instance = null;

    public static PushManager getInstance() {
        // Built on first use, so vendor detection, including HeytapPushManager.init, runs during
        // the first getInstance call.
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    private static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
    private static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";

    public static boolean isOppoPushSupported() {
        // The Heytap SDK is initialised before isSupportPush is asked, and this happens on every
        // call to this method.
        HeytapPushManager.init(App.Companion.getInstance(), false);
        return HeytapPushManager.isSupportPush();
    }

    public static boolean isVivoPushSupported() {
        return PushClient.getInstance(App.Companion.getInstance()).isSupport();
    }

    /**
     * Handles the state that the turnOnPush callback in registerPush reports.
     */
    private void handleVivoRegisterState(Context context, int state) {
        Logger.debug("registerPush  vivo state: " + state);
        //0代表绑定成功
        if (state == 0) {
            // On success the reg id is read back from the client, because the callback passes only
            // a state.
            String regId = PushClient.getInstance(context).getRegId();
            Logger.debug("registerPush  vivo token: " + regId);
            bindPushInfo(regId, PUSH_TYPE_VIVO);
        } else {
            // Any non-zero state binds null to record the failure.
            bindPushInfo(null, PUSH_TYPE_VIVO);
        }
    }

    /**
     * Determine if the current process is the main process
     */
    public static boolean isMainProcess(Context context) {
        // Returns false when the activity service is unavailable.
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        // Matches the running process whose pid equals ours and whose name equals the package
        // name, which is the main process's default name. A process declared with a suffixed name
        // yields false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    // 解绑接口
    @Override
    public void unregisterPush() {
        super.unregisterPush();

        // Undoes whatever registerPush started for the vendor chosen at construction.
        switch (pushType) {
            case PUSH_TYPE_VIVO:
                PushClient.getInstance(App.Companion.getInstance()).turnOffPush(
                        state -> Logger.debug("unregisterPush  vivo state: " + state));
                break;
            case PUSH_TYPE_OPPO:
                HeytapPushManager.unRegister();
                break;
            case PUSH_TYPE_XIAOMI:
                MiPushClient.unregisterPush(App.Companion.getInstance());
                break;
            case PUSH_TYPE_HUAWEI:
                // deleteToken runs on a separate thread, off the caller's thread. An ApiException
                // is only logged.
                new Thread(() -> {
                    try {
                        HmsInstanceId.getInstance(App.Companion.getInstance())
                                .deleteToken(HuaweiPushReceiver.sAppId, HmsMessaging.DEFAULT_TOKEN_SCOPE);
                    } catch (ApiException e) {
                        Logger.warn("unregisterPush huawei: " + e);
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    public void checkNotificationListener(Context context) {
        // On Huawei devices the whole listener check is skipped.
        if (PUSH_TYPE_HUAWEI.equalsIgnoreCase(pushType)) {
            return;
        }

        // 禁用后重新启用通知监听组件
        PackageManager pm = context.getPackageManager();
        // Toggling the component off and then on makes the system rebind
        // NotificationCollectorService. DONT_KILL_APP keeps the process alive during the toggle.
        pm.setComponentEnabledSetting(new ComponentName(context, NotificationCollectorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, NotificationCollectorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Listener access counts as granted only when this package is in the enabled listener set.
        if (!NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName())) {
            Logger.debug("isNotificationListenerEnabled: false");

            // Once the user has chosen not to be reminded, the dialog is never shown again.
            if (!AppConfig.getInstance().isReadNotifyPermissions()) {
                return;
            }

            // The dialog is built on the top tracked activity rather than the passed context. It
            // cannot be cancelled, so the user must pick one of the two buttons.
            new AlertDialog.Builder(ActivityTracker.getInstance().getTopActivity())
                    .setCancelable(false)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.required_permissions_notify)
                    .setNegativeButton(R.string.not_tip_again, (dialog, which) -> {
                        // Persists the opt-out that the check above reads.
                        AppConfig.getInstance().disableReadNotifyPermissions();
                        dialog.dismiss();
                    })
                    .setPositiveButton(R.string.ok, (dialog, which) -> {

                        // 引导去授权
                        dialog.dismiss();
                        Intent intent;
                        // The Settings constant exists from API 22; older versions use the same
                        // action as a literal string.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        } else {
                            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        }
                        // NEW_TASK is set because the passed context may not be an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    })
                    .create()
                    .show();
        } else {
            Logger.debug("isNotificationListenerEnabled: true");
        }
    }

    // 绑定注册
    public void registerPush() {
        // The application context is used for every vendor SDK.
        Context context = App.Companion.getInstance();
        if (PUSH_TYPE_XIAOMI.equalsIgnoreCase(pushType)) {
            // Xiaomi registers only in the main process, so other app processes do not register
            // again.
            boolean shouldRegister = isMainProcess(context);
            Logger.info("---> registerPushImpl, register " + "xiaomi push shouldInit： " + shouldRegister);
            if (shouldRegister) {
                MiPushClient.registerPush(context, XIAOMI_APP_ID, XIAOMI_APP_KEY);
            }
        } else if (PUSH_TYPE_HUAWEI.equalsIgnoreCase(pushType)) {
            Logger.info("---> registerPushImpl, register " + "huawei push");
            // After this call, HMS obtains a token itself and delivers it to
            // HuaweiPushReceiver.onNewToken.
            HmsMessaging.getInstance(context).setAutoInitEnabled(true);
        } else if (PUSH_TYPE_OPPO.equalsIgnoreCase(pushType)) {
            Logger.info("---> registerPushImpl, register " + "oppo push ");
            HeytapPushManager.register(context, OPPO_APP_KEY, OPPO_APP_SECRET, new ICallBackResultService() {
                @Override
                public void onRegister(int responseCode, String registerID) {
                    Logger.info("------> oppen push, onRegister i: " + responseCode + " s: " + registerID);
                    // Response code 0 means success; any other code binds null.
                    if (responseCode == 0) {
                        // PushManager.this is needed because plain this refers to the anonymous
                        // callback.
                        PushManager.this.bindPushInfo(registerID, PUSH_TYPE_OPPO);
                    } else {
                        PushManager.this.bindPushInfo(null, PUSH_TYPE_OPPO);
                    }
                }

                @Override
                public void onUnRegister(int responseCode) {
                    Logger.info("------> oppen push, onUnRegister i: " + responseCode);
                }

                @Override
                public void onSetPushTime(int responseCode, String pushTime) {
                    Logger.info("------> oppen push, onSetPushTime i: " + responseCode + " s: " + pushTime);
                }

                @Override
                public void onGetPushStatus(final int status, int pushStatus) {
                    Logger.info("------> oppen push, onGetPushStatus i: " + status + " i1: " + pushStatus);
                }

                @Override
                public void onGetNotificationStatus(final int status, int notificationStatus) {
                    Logger.info("------> oppen push, onGetNotificationStatus i: " + status + " i1: " + notificationStatus);
                }
            });

            // Notification permission is requested right after registration is started.
            HeytapPushManager.requestNotificationPermission();
        } else if (PUSH_TYPE_VIVO.equalsIgnoreCase(pushType)) {
            Logger.info("---> registerPushImpl, register " + "vovo isSupport: " + PushClient.getInstance(context).isSupport());
            // initialize must run before turnOnPush, whose state callback goes to
            // handleVivoRegisterState.
            PushClient.getInstance(context).initialize();
            PushClient.getInstance(context).turnOnPush(state -> handleVivoRegisterState(context, state));
        }
    }
}
