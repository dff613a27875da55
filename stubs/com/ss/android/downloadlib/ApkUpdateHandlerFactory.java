package com.ss.android.downloadlib;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

import app.listener.ApkUpdateHandler;
import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;

/**
 * Stand-in (the ad SDK is not part of this build).
 * Makes the update hook of DownloadSdk.getSettings. Updating an installed app through the ad SDK
 * is not part of this build, so the hook handles nothing and leaves the normal download to run.
 */
class ApkUpdateHandlerFactory {
    static ApkUpdateHandler create() {
        return new ApkUpdateHandler() {
            @Override
            public boolean handleUpdate(Context context, Uri uri, TaskInfo taskInfo, AdEvent adEvent, DownloadFlags flags) {
                return false;
            }

            @Override
            public boolean handleDownloadResult(Context context, long id, String message, DownloadListener listener, int type) {
                return false;
            }

            @Override
            public Dialog createDialog(Context context, String message, boolean canCancel, TaskInfo taskInfo, AdEvent adEvent,
                                       DownloadFlags flags, DownloadListener listener, int eventsInfo) {
                return null;
            }
        };
    }
}
