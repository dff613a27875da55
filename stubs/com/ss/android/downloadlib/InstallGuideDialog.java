package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

import com.ss.android.downloadlib.guide.install.InstallGuideCallback;

/**
 * Stand-in (the ad SDK is not part of this build). The ad SDK's install guide, not part of this
 * build: the install goes straight on.
 */
class InstallGuideDialog {
    static void show(DownloadModel model, InstallGuideCallback callback) {
        callback.onComplete();
    }
}
