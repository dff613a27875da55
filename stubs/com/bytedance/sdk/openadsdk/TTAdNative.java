package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's loader (the ad service can't be had): every request is answered,
 * on the main thread, that no ad is available.
 */
public class TTAdNative {

    public static final int ERROR_NO_AD = 20001;

    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onError(ERROR_NO_AD, "no ad for " + adSlot.getCodeId()));
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
