package com.ss.android.socialbase.appdownloader.startup;

import android.content.Context;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Reports the app downloads found at start to the ad SDK's monitor. Reporting only records, and
 * that monitor is not part of this build, so the check is a no-op.
 */
public class StartupChecker {
    public static void check(Context context) {
    }
}
