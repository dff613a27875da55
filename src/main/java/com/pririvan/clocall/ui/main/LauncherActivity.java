/*
 * Startup screen that creates the call notification channels, makes sure the basic runtime
 * permissions are granted, and then shows either a company startup image or a splash ad before
 * moving on to the login or main screen. Each onResume checks the permissions: if they are held it
 * calls loadAd, and if not it asks for them. A grant also leads to loadAd, and a permanent denial
 * shows a dialog that leads to the system settings page. The mAdStarted flag keeps loadAd from
 * repeating across resumes. Every ad outcome (error, timeout, skip, time over) ends in toApp,
 * which registers push, starts the next activity and finishes this one.
 */
package com.pririvan.clocall.ui.main;

import android.support.annotation.Nullable;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.pririvan.clocall.ActivityTracker;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.util.ImageLoader;
import com.pririvan.clocall.util.PermissionRequester;
import com.pririvan.clocall.R;
import com.pririvan.clocall.push.PushManager;
import com.pririvan.clocall.ui.base.BaseActivity;
import com.pririvan.clocall.ui.login.LoginActivity;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * The class is its own splash interaction listener, so skip and time-over events from the ad come
 * back here and lead to toApp.
 */
public class LauncherActivity extends BaseActivity implements TTSplashAd.AdInteractionListener {

    /**
     * Assigned in initView; until then a loaded splash ad cannot be attached.
     */
    private FrameLayout mAdLayout;

    /**
     * Built lazily and reused; while it is showing, onResume does not start another permission
     * request.
     */
    private AlertDialog mPermissionDialog;

    private boolean mAdStarted;

    /**
     * The dialog appears only when a basic permission is marked "always denied"; after an ordinary
     * denial nothing happens, and the next onResume asks again.
     */
    private void onDenied(List<String> permissions) {
        Logger.log("LauncherActivity, onDenied: " + permissions);
        if (AndPermission.hasAlwaysDeniedPermission(this, PermissionRequester.BASIC_PERMISSIONS)) {
            showPermissionDialog();
        }
    }

    /**
     * If the settings dialog is still up, it is closed before continuing with loadAd.
     */
    private void onGranted(List<String> permissions) {
        Logger.log("LauncherActivity, onGranted: " + permissions);
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }
        loadAd();
    }

    /**
     * Opens this app's system details page through a package: URI. The dialog is not cancelable,
     * so it stays visible until onGranted dismisses it.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The checks run in a fixed order: with no user info it goes straight to toApp; then a pending
     * call screen takes priority; only then does the one-time startup image or ad run.
     */
    private void loadAd() {
        Logger.log("LauncherActivity, loadAd");
        if (!AppConfig.getInstance().hasUserInfo()) {
            toApp();
            return;
        }

        // When the tracker reports that it started a call screen, the method returns at once, so
        // neither the ad nor toApp runs.
        if (ActivityTracker.getInstance().startCallActivityIfNeeded()) {
            return;
        }

        // The startup image or ad is scheduled or loaded only once per launcher instance.
        if (mAdStarted) {
            return;
        }
        // The flag is set before branching, so the early exits below still count as started.
        mAdStarted = true;

        // Company users see their company's startup image instead of an ad; if no company or no
        // image is set, they go straight on.
        if (AppConfig.getInstance().getUserInfo().sIsCompanyUser()) {
            if (AppConfig.getInstance().getUserInfo().getCompany() == null) {
                toApp();
                return;
            }

            String startUp = AppConfig.getInstance().getUserInfo().getCompany().getStartup();
            if (TextUtils.isEmpty(startUp)) {
                toApp();
            } else {
                // There is no skip path here; the image stays up until the 4000 ms delayed toApp
                // posted on the current looper fires.
                ImageView img = findViewById(R.id.nice_img);
                ImageLoader.loadWithLogging(startUp, img);
                // 4秒钟后自动启动主界面
                new Handler(Looper.myLooper()).postDelayed(this::toApp, 4000);
            }
        } else {
            // The SDK is configured with notifications off, TextureView rendering and debug off,
            // and it is initialised each time this branch runs.
            TTAdConfig config = new TTAdConfig.Builder().appId("YOUR_APP_ID").appName("CloCall").allowShowNotify(false).useTextureView(true).debug(false).build();
            TTAdSdk.init(this, config);

            TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(this);

            // The requested image size is the full width and 90% of the height, e.g. a 1080x1920
            // screen gives 1080x1728.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            double ratio = 0.9;

            // 创建开屏广告请求参数AdSlot
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId("YOUR_SPLASH_CODE_ID") //广告位id
                    .setImageAcceptedSize(screenWidth, (int) (screenHeight * ratio))
                    .build();

            // Only failure paths navigate directly; a successful load waits for onAdSkip or
            // onAdTimeOver.
            ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                @Override
                public void onError(int errorCode, String s) {
                    Logger.log("LauncherActivity,load ad  onError: " + errorCode + " s:" + s);
                    toApp();
                }

                @Override
                public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                    Logger.log("LauncherActivity,load ad success");
                    // Without the container, the ad is dropped and this callback does not
                    // navigate.
                    if (mAdLayout == null) {
                        return;
                    }
                    // The listener is registered before the view is added, so the skip and
                    // time-over events reach this activity.
                    ttSplashAd.setSplashInteractionListener(LauncherActivity.this);

                    // Clearing the container first ensures only one splash view is shown.
                    mAdLayout.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    mAdLayout.addView(ttSplashAd.getSplashView());
                }

                @Override
                public void onTimeout() {
                    Logger.log("LauncherActivity,load ad onTimeout");
                    toApp();
                }
            });
        }
    }

    private void showPermissionDialog() {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.warning).setMessage(R.string.required_permissions_promo).setPositiveButton(R.string.ok, (dialog, which) -> openAppSettings(dialog, which)).create();
        }
        if (!mPermissionDialog.isShowing()) {
            mPermissionDialog.show();
        }
    }

    /**
     * A null user goes to login, otherwise to main. The zero transition animations make the switch
     * away from the splash appear instant.
     */
    private void toApp() {
        PushManager.getInstance().registerPush();
        if (AppConfig.getInstance().getUserInfo() == null) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * On API 26+ it creates two high-importance channels with lights and vibration; recreating a
     * channel with the same id and settings has no effect, so running this on every launch is
     * harmless.
     */
    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "Incoming_Call_ID";
            String name = "Incoming_Call";
            if (notificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
                String id1 = "notification_call";
                String name1 = "In_Call";
                NotificationChannel mChannel_call = new NotificationChannel(id1, name1, NotificationManager.IMPORTANCE_HIGH);
                mChannel_call.enableLights(true);
                mChannel_call.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel_call);
            }
        }

    }

    /**
     * The combined flags hide the status and navigation bars and lay the content out behind them.
     */
    @Override
    public int windowFlag() {
        return View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    @Override
    public int layoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    public void initView() {
        Logger.log("LauncherActivity, initView");
        mAdLayout = findViewById(R.id.ad_layout);
    }

    /**
     * Left empty so that back cannot leave the startup screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onAdClicked(View view, int i) {
    }

    @Override
    public void onAdShow(View view, int i) {
    }

    /**
     * Skipping the ad continues to the app immediately.
     */
    @Override
    public void onAdSkip() {
        Logger.log("LauncherActivity, onAdSkip");
        toApp();
    }

    @Override
    public void onAdTimeOver() {
        // When the ad's display time runs out, the app continues the same way as a skip.
        Logger.log("LauncherActivity, onAdTimeOver");
        toApp();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("LauncherActivity, onResume: ");
        // The check runs on every resume, so coming back from the settings page re-checks and can
        // proceed to loadAd.
        if (AndPermission.hasPermissions(this, PermissionRequester.BASIC_PERMISSIONS)) {
            loadAd();
        } else {
            if (mPermissionDialog == null || !mPermissionDialog.isShowing()) {
                AndPermission.with(this).runtime().permission(PermissionRequester.BASIC_PERMISSIONS).onDenied(permissions -> onDenied(permissions)).onGranted(permissions -> onGranted(permissions)).start();
            }
        }
    }

    @Override
    public boolean setStatusBarColorWithDarkText() {
        return false;
    }
}
