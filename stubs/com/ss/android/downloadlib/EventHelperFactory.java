package com.ss.android.downloadlib;

import app.listener.IntListener;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Makes the listener DownloadSdk hands out for the ad SDK's event codes. Those events only feed
 * the ad SDK's log, which is not part of this build, so the listener ignores them.
 */
class EventHelperFactory {
    static IntListener create() {
        return value -> {
        };
    }
}
