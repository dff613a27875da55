package com.ss.android.downloadlib;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

import sdk.download.lib.base.core.monitor.DownloadEventListener;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Sends the ad download events (clicks, states, quick-app results, the downloader's own events)
 * to the ad SDK's event log. Reporting only records, and that log is not part of this build, so
 * every report is a no-op.
 */
public class DownloadEventReporter implements DownloadEventListener {
    private static final DownloadEventReporter INSTANCE = new DownloadEventReporter();

    public static DownloadEventReporter getInstance() {
        return INSTANCE;
    }

    public void dispatchEvent(long id, int event, DownloadInfo info) {
    }

    public void recordDecision(long id, int decision) {
    }

    public void reportClick(long id, int clickType) {
    }

    public void reportDownloadInfo(DownloadInfo info) {
    }

    public void reportFailure(long id, BaseException e) {
    }

    public void reportQuickAppInstalled(long id, int code) {
    }

    public void reportQuickAppResult(long id, boolean success, int code) {
    }

    public void reportState(long id, int state) {
    }

    /** model is the download's bundle or record. */
    public void sendEvent(String tag, JSONObject extra, Object model) {
    }

    public void sendValueEvent(String tag, int value, Object model) {
    }

    @Override
    public void onEvent(int code, String category, JSONObject eventData) {
    }

    @Override
    public void onError(int code, String category, JSONObject errorData) {
    }
}
