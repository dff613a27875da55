package com.ss.android.downloadlib;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.downloader.DownloadConfig;

import java.util.List;

import download.callback.ConditionCheck;
import download.callback.DialogFactory;
import download.callback.HttpRequester;
import download.callback.JsonSource;
import download.callback.PermissionCallback;
import download.callback.TaskCallback;
import download.task.TaskInfo;

/**
 * What the host sets up through DownloadSdk.getDownloadStatusListener(); every setter returns the
 * configurator so calls chain.
 */
public interface DownloadConfigurator {
    DownloadConfigurator setEnabledCheck(@NonNull ConditionCheck condition);

    /** Starts the downloader with this config; defaults fill what the host left unset. */
    DownloadConfigurator setFailureHandler(DownloadConfig config);

    DownloadConfigurator setDialogFactory(@NonNull DialogFactory factory);

    DownloadConfigurator setTaskInfo(@NonNull TaskInfo info);

    DownloadConfigurator setHttpRequester(@NonNull HttpRequester requester);

    DownloadConfigurator setTaskCallback(@NonNull TaskCallback callback);

    DownloadConfigurator setPermissionCallback(@NonNull PermissionCallback callback);

    DownloadConfigurator setJsonSource(@NonNull JsonSource source);

    DownloadConfigurator setName(String name);

    /** An app's information shown by the compliance dialog and detail page. */
    class AppInfoModel {
        public long appInfoId;
        public long adId;
        public String appName;
        public String versionName;
        public String developerName;
        /** Permission name and its description. */
        public List<Pair<String, String>> permissions;

        public long getAppInfoId() {
            return appInfoId;
        }
    }
}
