/*
 * Single-method callback, onContinue, which receives a DownloadModel.
 */
package com.ss.android.downloadlib;

import app.download.model.DownloadModel;

public interface ResumeCallback {
    void onContinue(DownloadModel model);
}
