package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Whether the ad SDK's install guide is shown before an install. That guide is not part of this
 * build, so it never is.
 */
class InstallGuideChecker {
    static boolean isGuideAllowed(DownloadModel model) {
        return false;
    }

    static boolean isGuideShown(DownloadModel model) {
        return false;
    }
}
