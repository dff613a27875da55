package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

/** Whether an install first goes through the delegate activity; only for the install guide, never shown here. */
class DelegateActivityChecker {
    static boolean shouldDelegate(DownloadModel model) {
        return false;
    }
}
