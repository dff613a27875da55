package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry point (the ad service can't be had): init keeps the config,
 * the manager hands out loaders that find no ad.
 */
public final class TTAdSdk {

    private static TTAdConfig sConfig;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
