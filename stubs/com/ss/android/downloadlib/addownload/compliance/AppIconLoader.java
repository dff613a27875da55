package com.ss.android.downloadlib.addownload.compliance;

import android.graphics.Bitmap;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Loads an ad app's icon through the ad SDK's image loader, which is not part of this build: no
 * icon is found, and the dialog keeps its plain background.
 */
public class AppIconLoader {
    private static final AppIconLoader INSTANCE = new AppIconLoader();

    public interface IconCallback {
        void onIconLoaded(Bitmap bitmap);
    }

    public static AppIconLoader getInstance() {
        return INSTANCE;
    }

    public void loadIcon(long appInfoId, IconCallback callback) {
        callback.onIconLoaded(null);
    }
}
