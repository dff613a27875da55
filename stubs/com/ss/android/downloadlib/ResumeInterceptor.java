package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Lets the ad SDK hold a click on a finished download (to show its own prompt first). That SDK is
 * not part of this build, so the click always goes on.
 */
public class ResumeInterceptor {
    private static final ResumeInterceptor INSTANCE = new ResumeInterceptor();

    public static ResumeInterceptor getInstance() {
        return INSTANCE;
    }

    public void intercept(DownloadModel model, int status, ResumeCallback callback) {
        callback.onContinue(model);
    }
}
