package com.ss.android.downloadlib.clean;

import app.download.model.DownloadModel;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Reports the install state found for an ad's package to the ad SDK's event log. Reporting only
 * records, and that log is not part of this build, so the report is a no-op.
 */
public class PackageStateReporter {
    private static final PackageStateReporter INSTANCE = new PackageStateReporter();

    public static PackageStateReporter getInstance() {
        return INSTANCE;
    }

    public void report(int versionCode, int statusCode, DownloadModel model) {
    }
}
