package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

/**
 * Stand-in (the ad SDK is not part of this build). Whether an install first goes through the
 * delegate activity; only for the install guide, never shown here.
 */
class DelegateActivityChecker {
    static boolean shouldDelegate(DownloadModel model) {
        return false;
    }
}
