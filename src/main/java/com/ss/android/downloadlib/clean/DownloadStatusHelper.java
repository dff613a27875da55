package com.ss.android.downloadlib.clean;

import download.task.DownloadSnapshot;

/** Status rules of the click handlers. */
public class DownloadStatusHelper {
    /** The percentage a listener is shown, within 0 to 100. */
    public static int computeProgressStep(int downloadId, int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /** A finished download (-3): its click goes through the resume interceptor first. */
    public static boolean needsResumeCheck(int status) {
        return status == -3;
    }

    /** A finished download shows all of its bytes. */
    public static void refreshSnapshot(DownloadSnapshot snapshot) {
        if (snapshot != null && snapshot.status == -3 && snapshot.totalBytes > 0) {
            snapshot.downloadedBytes = snapshot.totalBytes;
        }
    }
}
