package com.ss.android.downloadlib.addownload.compliance;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Reports what the user does on the compliance screens to the ad SDK's event log. Reporting only
 * records, and that log is not part of this build, so every report is a no-op.
 */
public class ComplianceEventReporter {
    public static void reportEvent(String tag, long adId) {
    }

    public static void reportShowEvent(String tag, long adId) {
    }

    public static void reportError(int code, long adId) {
    }
}
