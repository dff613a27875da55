package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Records a resumed click for the ad SDK's monitor. Recording only, and that monitor is not part
 * of this build, so it is a no-op.
 */
public class ResumeRecorder {
    private static final ResumeRecorder INSTANCE = new ResumeRecorder();

    public static ResumeRecorder getInstance() {
        return INSTANCE;
    }

    public void record(DownloadModel model) {
    }
}
