package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK's manager (the ad service can't be had).
 */
public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
