/*
 * Starts a download for one bound task and turns downloader status updates into listener callbacks
 * and reported events. bindDownloadId has to run first, because it loads the bundle that nearly
 * every other method reads. startDownload picks a save directory, builds an AppDownloadConfig from
 * the task info and download settings, and starts it through MarketHelper. HandlerDownloadListener
 * posts messages with what 3, the DownloadInfo in obj and a code in arg1, which is the shape
 * handleDownloadMessage reads. handleDownloadMessage and dispatchDownloadStatus copy the info into
 * a snapshot and call listeners, while handleDownloadStatus reports events. The shared state is a
 * one-shot pending callback that emits event 2, plus a flag that limits reportFileStatus to one
 * report until notifyPendingCallback clears it.
 */
package com.ss.android.downloadlib.clean;

import download.callback.ErrorListener;
import sdk.download.core.common.base.setting.DownloadSettings;
import sdk.download.core.engine.impl.listener.DownloadInfoListener;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.download.model.DownloadModel;
import download.model.DownloadListener;
import download.model.DownloadTaskListener;
import download.task.DownloadSnapshot;
import com.ss.android.downloadlib.DownloadEventReporter;
import com.ss.android.downloadlib.DownloadInstaller;
import com.ss.android.downloadlib.DownloadTaskManager;
import downloader.watchdog.WeakMessageHandler;
import com.ss.android.downloadlib.utils.DownloadUrlBuilder;
import com.ss.android.downloadlib.utils.DownloadUtils;
import com.ss.android.downloadlib.utils.PermissionUtils;
import com.ss.android.socialbase.appdownloader.AppDownloadUtils;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.KeyValuePair;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStarter implements WeakMessageHandler.MessageCallback {
    /**
     * Set by bindDownloadId and used as the key for each dispatchEvent, reportState and
     * recordDecision call in this class.
     */
    private long downloadId;
    /**
     * Loaded by bindDownloadId; its taskInfo, marketOptions and downloadConfig are read by almost
     * every method, so calling them before binding reads a null field.
     */
    private DownloadBundle downloadBundle;
    /**
     * Built on the main looper with this instance as its callback.
     */
    private final WeakMessageHandler handler;
    /**
     * One-shot callback: set by initPendingCallback, then run and cleared either by
     * notifyPendingCallback or by the first what-3 message whose info has a positive total size.
     */
    private DownloadInfoCallback pendingCallback;
    /**
     * Set once reportFileStatus has sent its event so repeats are suppressed;
     * notifyPendingCallback clears it again.
     */
    private boolean fileStatusReported = false;

    public DownloadStarter() {
        // Message handler bound to the main looper
        handler = new WeakMessageHandler(Looper.getMainLooper(), this);
    }

    /**
     * Calls onError when the write-external-storage permission is already held or is granted by
     * the request, and onErrorMessage with the reason when it is denied. With a null listener the
     * request is still made but nobody is told the outcome.
     */
    private void ensureStoragePermission(final ErrorListener listener) {
        if (!PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionUtils.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionUtils.PermissionCallback() {
                @Override
                public void onAllowed() {
                    if (listener != null) {
                        listener.onError();
                    }
                }

                @Override
                public void onDenied(String reason) {
                    if (listener != null) {
                        listener.onErrorMessage(reason);
                    }
                }
            });
        } else if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Picks the save directory in priority order. A non-empty etag on the task info is returned as
     * is. Next comes an existing record's save path for the task name, kept only if the permission
     * is held or the path lies under the data directory or the external Downloads directory;
     * otherwise that record's download is deleted. Last comes a choice by storage type. The
     * permission report event is sent only when neither of the first two returns.
     */
    private String resolveDownloadDir(DownloadSettings downloadSettings) {
        // Check for custom path from etag field
        if (!TextUtils.isEmpty(downloadBundle.taskInfo.getEtag())) {
            return downloadBundle.taskInfo.getEtag();
        }

        AppDownloader appDownloader = AppDownloader.getInstance();
        DownloadInfo existingInfo = appDownloader.getDownloadInfo(AppContextHolder.getAppContext(), downloadBundle.taskInfo.getName());
        boolean hasStoragePermission = PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        String externalDir = getExternalDownloadDir();

        // If existing download has a save path, use it
        if (existingInfo != null && !TextUtils.isEmpty(existingInfo.getSavePath())) {
            String savePath = existingInfo.getSavePath();

            if (hasStoragePermission) {
                return savePath;
            }

            // Check if saved path is in internal storage
            String internalPath = Environment.getDataDirectory().getAbsolutePath();
            if (savePath.startsWith(internalPath)) {
                return savePath;
            }

            // Check if saved path is in external storage
            try {
                if (!TextUtils.isEmpty(externalDir) && savePath.startsWith(externalDir)) {
                    return savePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Delete the download if path is not accessible
            DownloadServiceHolder.getInstance(DownloadComponentManager.getAppContext()).deleteDownload(existingInfo.getId());
        }

        // Report permission status
        JSONObject params = new JSONObject();
        try {
            // Code 1 when the permission is held, 2 otherwise; a JSON failure only drops the
            // field, and the event is still sent.
            params.putOpt("ttdownloader_code", hasStoragePermission ? 1 : 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DownloadEventReporter.getInstance().sendEvent("label_external_permission", params, downloadBundle);

        // Get default directory
        String defaultDir = null;
        try {
            // Any failure leaves defaultDir null, so this method can return null when no other
            // branch applies.
            defaultDir = AppDownloadUtils.getDefaultDownloadDir();
        } catch (Exception e) {
            // Ignore
        }

        int storageType = com.ss.android.downloadlib.util.DownloadExtras.getStorageType(downloadSettings);
        // Storage type 0 goes straight to the default directory. Type 4, and type 2 without
        // permission, use the app's internal files dir. Type 3, and type 1 without permission, use
        // the external Downloads dir if there is one. Everything else falls back to the default,
        // such as type 1 or 2 with permission. E.g. type 1 with no permission and an external dir
        // gives externalDir, while type 1 with permission gives defaultDir.
        if (storageType != 0) {
            if (storageType != 4 && (hasStoragePermission || storageType != 2)) {
                // External files directory when requested and available
                if ((storageType == 3 || !hasStoragePermission && storageType == 1) && !TextUtils.isEmpty(externalDir)) {
                    return externalDir;
                }
            } else {
                // Internal files directory
                File filesDir = AppContextHolder.getAppContext().getFilesDir();
                // mkdirs can fail; the exists check after it decides between returning the
                // internal path and falling through to the default.
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                if (filesDir.exists()) {
                    return filesDir.getAbsolutePath();
                }
            }
        }
        return defaultDir;
    }

    @NonNull
    public static List<DownloadListener> collectDownloadListeners(Map<Integer, Object> downloadEventListeners) {
        List<DownloadListener> listeners = new ArrayList<>();
        if (downloadEventListeners != null && !downloadEventListeners.isEmpty()) {
            for (Object listenerObj : downloadEventListeners.values()) {
                if (listenerObj instanceof DownloadListener) {
                    listeners.add((DownloadListener) listenerObj);
                } else if (listenerObj instanceof SoftReference) {
                    SoftReference<?> softRef = (SoftReference) listenerObj;
                    if (softRef.get() instanceof DownloadListener) {
                        listeners.add((DownloadListener) softRef.get());
                    }
                }
            }
        }
        return listeners;
    }

    /**
     * True when the market options mode is 2 and the passed mode is also 2. With options mode 2
     * and passed mode 1, it is true only if the disable_lp_if_market setting is 1. Any other pair
     * gives false.
     */
    private boolean shouldSkipMarket(int downloadMode) {
        if (downloadBundle.marketOptions.getDownloadMode() == 2 && downloadMode == 2) {
            return true;
        }
        if (downloadBundle.marketOptions.getDownloadMode() == 2 && downloadMode == 1) {
            return AppContextHolder.getSettings().optInt("disable_lp_if_market", 0) == 1;
        }
        return false;
    }

    @NonNull
    public static List<DownloadTaskListener> collectFinishListeners(Map<Integer, Object> downloadEventListeners) {
        List<DownloadTaskListener> listeners = new ArrayList<>();
        if (downloadEventListeners != null && !downloadEventListeners.isEmpty()) {
            for (Object listenerObj : downloadEventListeners.values()) {
                if (listenerObj instanceof DownloadTaskListener) {
                    listeners.add((DownloadTaskListener) listenerObj);
                } else if (listenerObj instanceof SoftReference) {
                    SoftReference<?> softRef = (SoftReference) listenerObj;
                    if (softRef.get() instanceof DownloadTaskListener) {
                        listeners.add((DownloadTaskListener) softRef.get());
                    }
                }
            }
        }
        return listeners;
    }

    private boolean isDownloadSilent() {
        return downloadBundle.marketOptions.isEnabled();
    }

    /**
     * Needs both a non-empty base URL and name on the task info and enabled market options; the
     * result is passed to MarketHelper.startDownload.
     */
    private boolean canStartAppDownload() {
        return hasDownloadUrlAndName() && isDownloadSilent();
    }

    /**
     * A missing task info counts as having no URL and name.
     */
    private boolean hasDownloadUrlAndName() {
        if (downloadBundle.taskInfo == null) {
            return false;
        }
        return !TextUtils.isEmpty(downloadBundle.taskInfo.getBaseUrl()) && !TextUtils.isEmpty(downloadBundle.taskInfo.getName());
    }

    /**
     * True for info at status -3 unless the task is a market download; null info gives false.
     */
    private boolean shouldReserveDownload(DownloadInfo downloadInfo) {
        return isPaused(downloadInfo) && !DownloadUtils.isMarketDownload(downloadBundle.taskInfo);
    }

    /**
     * Needs both a market download and MarketHelper reporting the task's package as available.
     */
    private boolean isMarketInstallable() {
        return DownloadUtils.isMarketDownload(downloadBundle.taskInfo) && MarketHelper.isMarketAvailable(downloadBundle.taskInfo.getPackageName());
    }

    private boolean isPaused(DownloadInfo downloadInfo) {
        return downloadInfo != null && downloadInfo.getStatus() == -3;
    }

    /**
     * Clears the file-status flag and runs the pending callback once, if any.
     */
    public void notifyPendingCallback(DownloadInfo downloadInfo) {
        // Clearing the flag lets reportFileStatus send one more report.
        fileStatusReported = false;
        if (pendingCallback != null) {
            pendingCallback.onDownloadInfo(downloadInfo);
            pendingCallback = null;
        }
    }

    /**
     * Returns 0 without a context; otherwise returns the id that MarketHelper.startDownload
     * reports. The task id is the value passed to setConnectTimeout, replaced by 4 for auto-retry
     * or market downloads.
     */
    int startDownload(Context context, DownloadInfoListener secondListener) {
        if (context == null) {
            return 0;
        }

        // Headers are copied into KeyValuePair objects, skipping null entries; a null header map
        // leaves the list empty.
        Map<String, String> requestHeaders = downloadBundle.taskInfo.getRequestHeaders();
        List<KeyValuePair> downloadInfos = new ArrayList<>();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if (entry != null) {
                    downloadInfos.add(new KeyValuePair(entry.getKey(), entry.getValue()));
                }
            }
        }

        // The built string is what setFileName receives in the config below.
        String modFileName = DownloadUrlBuilder.buildUrl(
                String.valueOf(downloadBundle.taskInfo.getTotalBytes()),
                downloadBundle.taskInfo.getMimeType(),
                downloadBundle.taskInfo.isCompleted(),
                String.valueOf(downloadBundle.taskInfo.getPriority())
        );

        DownloadSettings downloadSettings = com.ss.android.downloadlib.util.DownloadExtras.getDownloadSettings(downloadBundle.taskInfo);
        int downloadMode = downloadBundle.taskInfo.getId();
        if (downloadBundle.taskInfo.isAutoRetry() || DownloadUtils.isMarketDownload(downloadBundle.taskInfo)) {
            downloadMode = 4;
        }

        // Resolved before the lookup because the id is derived from both the task name and this
        // directory; resolving can also delete a stale record.
        String url = resolveDownloadDir(downloadSettings);
        int lookupDownloadId = DownloadComponentManager.lookupDownloadId(downloadBundle.taskInfo.getName(), url);

        DownloadInfo existingDownloadInfo = DownloadServiceHolder.getInstance(AppContextHolder.getAppContext()).getDownloadInfo(lookupDownloadId);
        if (existingDownloadInfo != null) {
            // Priority 3 flags the existing record so that the next message with arg1 2 calls
            // notifyDownloadPrepared once and clears the flag; the cache update stores the flag.
            if (3 == downloadBundle.taskInfo.getPriority()) {
                existingDownloadInfo.setCallbackPending(true);
                DownloadComponentManager.getDownloadDataCache().updateDownloadInfo(existingDownloadInfo);
            }
        }

        // Settings default as follows: retry_count 5, backup_url_retry_count 0,
        // need_head_connection and need_chunk_downgrade_retry on, the other flags off. setDebug is
        // on when the task is ignored or need_independent_process is 1.
        com.ss.android.socialbase.appdownloader.AppDownloadConfig appDownloadConfig = new com.ss.android.socialbase.appdownloader.AppDownloadConfig(context, downloadBundle.taskInfo.getName())
                .setFileNames(downloadBundle.taskInfo.getTags())
                .setPackageName(downloadBundle.taskInfo.getPackageName())
                .setFileName(modFileName)
                .setDownloadInfos(downloadInfos)
                .setShowInstallDialog(downloadBundle.taskInfo.isPaused())
                .setShowDownloadTip(downloadBundle.taskInfo.isCancelled())
                .setAppName(downloadBundle.taskInfo.getAppName())
                .setUrl(downloadBundle.taskInfo.getName())
                .setSavePath(url)
                .setAppVersion(downloadBundle.taskInfo.getDescription())
                .setSourceUrl(downloadBundle.taskInfo.getPath())
                .setDelayMillis(downloadBundle.taskInfo.getCreatedTime())
                .setSecondListener(secondListener)
                .setDebug(downloadBundle.taskInfo.isIgnored() || downloadSettings.getInt("need_independent_process", 0) == 1)
                .setInstallInterceptor(downloadBundle.taskInfo.getFlags())
                .setOpenAfterInstall(downloadBundle.taskInfo.isWifiOnly())
                .setNotificationText(downloadBundle.taskInfo.getBaseUrl())
                .setMaxQueueSize(1000)
                .setPriority(100)
                .setExtraJson(com.ss.android.downloadlib.util.DownloadExtras.getExtras(downloadBundle.taskInfo))
                .setEnableInstall(true)
                .setForceShow(true)
                .setMaxInstallRetry(downloadSettings.getInt("retry_count", 5))
                .setRetryTimes(downloadSettings.getInt("backup_url_retry_count", 0))
                .setForceShow(true)
                .setResumeDownload(downloadSettings.getInt("need_head_connection", 1) == 1)
                .setAutoInstall(downloadSettings.getInt("need_https_to_http_retry", 0) == 1)
                .setAutoStart(downloadSettings.getInt("need_chunk_downgrade_retry", 1) == 1)
                .setCancelable(downloadSettings.getInt("need_retry_delay", 0) == 1)
                .setDialogTitle(downloadSettings.getString("retry_delay_time_array"))
                .setHideNotification(downloadSettings.getInt("need_reuse_runnable", 0) == 1)
                .setDownloadEventListener(com.ss.android.downloadlib.clean.DownloadOptionsProvider.getDownloadEventListener(downloadBundle.taskInfo.getName(), downloadBundle.taskInfo.getExtraInfo()))
                .setDownloadListener(com.ss.android.downloadlib.clean.DownloadOptionsProvider.getDownloadListener(downloadBundle.taskInfo.getExtraInfo()))
                .setConnectTimeout(downloadMode);

        // The task's file name, when present, is used as the MIME type; otherwise the APK
        // package-archive MIME type applies.
        if (!TextUtils.isEmpty(downloadBundle.taskInfo.getFileName())) {
            appDownloadConfig.setMimeType(downloadBundle.taskInfo.getFileName());
        } else {
            appDownloadConfig.setMimeType("application/vnd.android.package-archive");
        }

        // Runs after the builder so these two values override the ones taken from the task info
        // above.
        if (downloadSettings.getInt("notification_opt_2", 0) == 1) {
            appDownloadConfig.setShowInstallDialog(false);
            appDownloadConfig.setOpenAfterInstall(true);
        }

        // The handler is attached before starting but receives the download id only after
        // MarketHelper.startDownload returns it.
        com.ss.android.downloadlib.clean.space.ClearSpaceHandler clearSpaceHandler = null;
        if (downloadSettings.getInt("clear_space_use_disk_handler", 0) == 1) {
            clearSpaceHandler = new com.ss.android.downloadlib.clean.space.ClearSpaceHandler();
            appDownloadConfig.setRetryPolicy(clearSpaceHandler);
        }

        int downloadId = MarketHelper.startDownload(downloadBundle, canStartAppDownload(), appDownloadConfig);

        if (clearSpaceHandler != null) {
            clearSpaceHandler.setDownloadId(downloadId);
        }
        return downloadId;
    }

    /**
     * Binds this starter to a download id and loads its bundle.
     */
    public void bindDownloadId(long id) {
        downloadId = id;
        downloadBundle = ModelManager.getInstance().getBundle(id);
        // The bundle is used without a null check, so the manager has to return one for this id;
        // task state is reset only for a valid bundle.
        if (downloadBundle.isValid()) {
            DownloadUtils.resetTaskState();
        }
    }

    /**
     * Creates the pending callback that is run once by the next status update.
     */
    void initPendingCallback() {
        // Repeated calls keep the first callback, so at most one is pending at a time.
        if (pendingCallback != null) {
            return;
        }
        pendingCallback = new DownloadInfoCallback() {
            @Override
            public void onDownloadInfo(DownloadInfo downloadInfo) {
                // Reads downloadId when the callback runs, so a later bindDownloadId changes the
                // id that is reported.
                DownloadEventReporter.getInstance().dispatchEvent(DownloadStarter.this.downloadId, 2, downloadInfo);
            }
        };
    }

    /**
     * Only messages with what 3 are handled; obj has to be a DownloadInfo and arg1 carries the
     * code posted by HandlerDownloadListener. The snapshot is refreshed from the info before any
     * listener runs. Listeners are chosen by the status category from AppDownloadUtils and the
     * info's own status, not by arg1.
     */
    void handleDownloadMessage(Message msg, DownloadSnapshot downloadSnapshot, Map<Integer, Object> downloadEventListeners) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            case 3:
                DownloadInfo downloadInfo = (DownloadInfo) msg.obj;
                int arg = msg.arg1;
                // The condition reduces to arg1 equal to 2, the code HandlerDownloadListener posts
                // from onProgress.
                if (arg != 1 && arg != 6 && arg == 2) {
                    if (downloadInfo.isCallbackPending()) {
                        DownloadTaskManager downloadManager = DownloadTaskManager.getInstance();
                        downloadManager.notifyDownloadPrepared(downloadBundle.taskInfo, downloadBundle.marketOptions, downloadBundle.downloadConfig);
                        downloadInfo.setCallbackPending(false);
                    }
                    DownloadEventReporter.getInstance().reportDownloadInfo(downloadInfo);
                }
                downloadSnapshot.copyFrom(downloadInfo);
                DownloadStatusHelper.refreshSnapshot(downloadSnapshot);
                int statusCategory = AppDownloadUtils.getStatusCategory(downloadInfo.getStatus());
                long totalBytes = downloadInfo.getTotalBytes();
                int percentage = 0;
                // E.g. 50 of 200 bytes gives 25. A zero or unknown total keeps 0 and leaves the
                // pending callback armed for a later update.
                if (totalBytes > 0) {
                    percentage = (int) ((downloadInfo.getCurBytes() * 100) / totalBytes);
                    DownloadInfoCallback callback = pendingCallback;
                    if (callback != null) {
                        callback.onDownloadInfo(downloadInfo);
                        pendingCallback = null;
                    }
                }

                // Status 11 in category 1 goes to finish listeners here and is skipped in the
                // category-1 branch below, so DownloadListeners get no progress step for it.
                if (statusCategory == 1 && downloadInfo.getStatus() == 11) {
                    for (DownloadTaskListener finishListener : collectFinishListeners(downloadEventListeners)) {
                        finishListener.onTaskUpdate(downloadInfo);
                    }
                }

                for (DownloadListener listener : collectDownloadListeners(downloadEventListeners)) {
                    switch (statusCategory) {
                        case 1:
                            if (downloadInfo.getStatus() != 11) {
                                listener.onProgressStep(downloadSnapshot, DownloadStatusHelper.computeProgressStep(downloadInfo.getId(), percentage));
                            }
                            break;
                        case 2:
                            listener.onRetry(downloadSnapshot, DownloadStatusHelper.computeProgressStep(downloadInfo.getId(), percentage));
                            break;
                        case 3:
                            // Other statuses in category 3 produce no callback.
                            if (downloadInfo.getStatus() == -4) {
                                listener.onStart();
                            } else if (downloadInfo.getStatus() == -1) {
                                listener.onProgress(downloadSnapshot);
                            } else if (downloadInfo.getStatus() == -3) {
                                if (DownloadUtils.isMarketDownload(downloadBundle.taskInfo)) {
                                    listener.onPause(downloadSnapshot);
                                } else {
                                    listener.onCancel(downloadSnapshot);
                                }
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Copies the given download's state into the snapshot and notifies each listener according to its status.
    void dispatchDownloadStatus(DownloadInfo info, DownloadSnapshot snapshot, List<DownloadListener> listeners) {
        // An empty list returns before the snapshot is touched.
        if (listeners.isEmpty()) {
            return;
        }

        if (info != null && snapshot != null) {
            int progress = 0;
            try {
                // Avoid dividing by an unknown total size
                if (info.getTotalBytes() > 0) {
                    progress = (int) (info.getCurBytes() * 100 / info.getTotalBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clamps a negative result, such as one from a negative byte count, to 0.
            if (progress < 0) {
                progress = 0;
            }
            snapshot.copyFrom(info);
            DownloadStatusHelper.refreshSnapshot(snapshot);
            for (DownloadListener listener : listeners) {
                switch (info.getStatus()) {
                    case -4:
                    case 0:
                        // For market downloads, statuses -4 and 0 are shown as a pause: the
                        // snapshot status is overwritten with -3 before onPause, and the overwrite
                        // stays in the caller's snapshot.
                        if (DownloadUtils.isMarketDownload(downloadBundle.taskInfo)) {
                            snapshot.status = -3;
                            listener.onPause(snapshot);
                        } else {
                            listener.onStart();
                        }
                        break;
                    case -3:
                        if (DownloadUtils.isMarketDownload(downloadBundle.taskInfo)) {
                            listener.onPause(snapshot);
                        } else {
                            listener.onCancel(snapshot);
                        }
                        break;
                    case -2:
                        listener.onRetry(snapshot, DownloadStatusHelper.computeProgressStep(info.getId(), progress));
                        break;
                    case -1:
                        listener.onProgress(snapshot);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                        listener.onProgressStep(snapshot, DownloadStatusHelper.computeProgressStep(info.getId(), progress));
                        break;
                    // Task listeners get the raw info, while other listeners see status 11 as a
                    // progress step.
                    case 11:
                        if (listener instanceof DownloadTaskListener) {
                            ((DownloadTaskListener) listener).onTaskUpdate(info);
                        } else {
                            listener.onProgressStep(snapshot, DownloadStatusHelper.computeProgressStep(info.getId(), progress));
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Without info or snapshot, every listener gets onStart.
        for (DownloadListener listener : listeners) {
            listener.onStart();
        }
    }

    /**
     * First reports state 2 when any of three conditions holds, then dispatches a per-status
     * event. For statuses -3 and -2, the current task can report state 2 again when click events
     * are enabled and none is stored for this id and the task's temp path.
     */
    void handleDownloadStatus(DownloadInfo info, boolean isCurrentTask) {
        // Nothing is reported for a missing task, a null info, or an id of 0.
        if (downloadBundle.taskInfo == null || info == null || info.getId() == 0) {
            return;
        }

        int status = info.getStatus();
        // State 2 is reported for statuses -1 and -4, for any status when
        // MarketHelper.isReportEnabled is true, and for -2 or -3 of the current task while its
        // click event is deferred.
        if (status == -1 || status == -4) {
            DownloadEventReporter.getInstance().reportState(downloadId, 2);
        } else if (MarketHelper.isReportEnabled(downloadBundle.taskInfo)) {
            DownloadEventReporter.getInstance().reportState(downloadId, 2);
        } else if (isCurrentTask && com.ss.android.downloadlib.ClickEventStore.getInstance().isClickEventDeferred() && (status == -2 || status == -3)) {
            DownloadEventReporter.getInstance().reportState(downloadId, 2);
        }

        // Event codes: 5 for non-market -3, 4 for -2, and 3 for statuses 1 to 5, 7 and 8; other
        // statuses dispatch nothing.
        switch (status) {
            case -4:
            case -1:
                // Arms the one-shot callback and registers the model under the info's download
                // id, so later lookups by that id find this bundle.
                initPendingCallback();
                DownloadModel downloadModel = new DownloadModel(downloadBundle.taskInfo, downloadBundle.downloadConfig, downloadBundle.marketOptions, info.getId());
                ModelManager.getInstance().putDownloadModel(downloadModel);
                break;
            case -3:
                if (DownloadUtils.isMarketDownload(downloadBundle.taskInfo)) {
                    // Market downloads at status -3 only reset task state and dispatch no event.
                    DownloadUtils.resetTaskState();
                } else {
                    DownloadEventReporter.getInstance().dispatchEvent(downloadId, 5, info);
                    if (isCurrentTask && com.ss.android.downloadlib.ClickEventStore.getInstance().isClickEventEnabled() && !com.ss.android.downloadlib.ClickEventStore.getInstance().hasClickEvent(downloadId, downloadBundle.taskInfo.getTempPath())) {
                        DownloadEventReporter.getInstance().reportState(downloadId, 2);
                    }
                }
                break;
            case -2:
                DownloadEventReporter.getInstance().dispatchEvent(downloadId, 4, info);
                if (isCurrentTask && com.ss.android.downloadlib.ClickEventStore.getInstance().isClickEventEnabled() && !com.ss.android.downloadlib.ClickEventStore.getInstance().hasClickEvent(downloadId, downloadBundle.taskInfo.getTempPath())) {
                    DownloadEventReporter.getInstance().reportState(downloadId, 2);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                DownloadEventReporter.getInstance().dispatchEvent(downloadId, 3, info);
                break;
            default:
                break;
        }
    }

    /**
     * True only when isAppDownload is false and the market options mode is 1.
     */
    boolean shouldPromptInstall(boolean isAppDownload) {
        return !isAppDownload && downloadBundle.marketOptions.getDownloadMode() == 1;
    }

    /**
     * Market downloads cancel the notification of the model stored under the bundle's download id,
     * then return DownloadInstaller.installIfReady's result. Other downloads open the market only
     * when shouldSkipMarket accepts the mode, the base URL is set and the disable_market setting
     * is not 1; otherwise the result is false.
     */
    boolean tryInstallOrMarket(Context context, int downloadMode, boolean isAppDownload) {
        if (DownloadUtils.isMarketDownload(downloadBundle.taskInfo)) {
            DownloadModel model = ModelManager.getInstance().getModelById(downloadBundle.downloadId);
            if (model != null) {
                DownloadNotificationManager.getInstance().cancel(model.getDownloadId());
            }
            return DownloadInstaller.installIfReady(downloadBundle);
        }

        if (!shouldSkipMarket(downloadMode) || TextUtils.isEmpty(downloadBundle.taskInfo.getBaseUrl()) || AppContextHolder.getSettings().optInt("disable_market") == 1) {
            return false;
        }

        return DownloadInstaller.openMarket(downloadBundle, downloadMode);
    }

    @Nullable
    public String getExternalDownloadDir() {
        // Uses the app-specific external Downloads directory, creating it if needed; the method
        // returns null when no such directory is given or creation fails.
        File extDir = AppContextHolder.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (extDir != null) {
            if (!extDir.exists()) {
                extDir.mkdirs();
            }
            if (extDir.exists()) {
                return extDir.getAbsolutePath();
            }
        }
        return null;
    }

    void checkStoragePermission(@NonNull final ErrorListener errorListener) {
        // Check if the download path would be in internal or external storage
        if (!TextUtils.isEmpty(downloadBundle.taskInfo.getEtag())) {
            String etag = downloadBundle.taskInfo.getEtag();
            String path = etag;

            // Check if path is in internal storage
            String internalPath = Environment.getDataDirectory().getAbsolutePath();
            if (path.startsWith(internalPath)) {
                errorListener.onError();
                return;
            }

            // Check if path is in external storage
            try {
                // A null external cache directory throws here, and the exception is swallowed, so
                // the permission check below runs instead.
                File extDir = AppContextHolder.getAppContext().getExternalCacheDir();
                String extPath = extDir.getParent();
                if (path.startsWith(extPath)) {
                    errorListener.onError();
                    return;
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // Check permission and request if needed
        ensureStoragePermission(new ErrorListener() {
            @Override
            public void onError() {
                errorListener.onError();
            }

            @Override
            public void onErrorMessage(String errorMsg) {
                String message = "您已禁止使用存储权限，请授权后再下载";
                AppContextHolder.getDialogManager().showDialog(1, AppContextHolder.getAppContext(), downloadBundle.taskInfo, message, null, 1);
                DownloadEventReporter.getInstance().recordDecision(downloadId, 1);
                errorListener.onErrorMessage(errorMsg);
            }
        });
    }

    void reportFileStatus(DownloadInfo downloadInfo) {
        // Sends file_status at most once until notifyPendingCallback clears the flag, and only
        // when MarketHelper.isReportEnabled is true for the task. The value is 1 when the info's
        // retry schedule falls in an active window, otherwise 2, which includes null info.
        if (!MarketHelper.isReportEnabled(downloadBundle.taskInfo) || fileStatusReported) {
            return;
        }

        int status = 2;
        if (downloadInfo != null && DownloadUtils.isRetryWindowActive(downloadInfo.getRetryScheduleMinutes())) {
            status = 1;
        }

        DownloadEventReporter.getInstance().sendValueEvent("file_status", status, downloadBundle);
        fileStatusReported = true;
    }

    /**
     * True for a non-market download at status -3, or for a market download whose package
     * MarketHelper reports as available.
     */
    boolean isDownloadRequired(DownloadInfo downloadInfo) {
        return shouldReserveDownload(downloadInfo) || isMarketInstallable();
    }

    @Override
    public void onMessage(Message msg) {
    }

    /**
     * Turns downloader callbacks into what-3 messages on the given handler, with arg1 codes cancel
     * -4, resume 4, pause -3, retry -2, error -1, start 1, progress 2 and complete 11. The error's
     * exception is not carried in the message.
     */
    static class HandlerDownloadListener extends DownloadInfoListener {
        private WeakMessageHandler handler;

        HandlerDownloadListener(WeakMessageHandler handler) {
            this.handler = handler;
        }

        /**
         * Posts a message carrying the DownloadInfo and its status code to the handler.
         */
        private void postStatusMessage(DownloadInfo downloadInfo, int status) {
            // Message.obtain takes a pooled message; the handler delivers it on its own looper's
            // thread.
            Message message = Message.obtain();
            message.what = 3;
            message.obj = downloadInfo;
            message.arg1 = status;
            this.handler.sendMessage(message);
        }

        @Override
        public void onCancel(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, -4);
        }

        @Override
        public void onResume(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, 4);
        }

        @Override
        public void onPause(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, -3);
        }

        @Override
        public void onRetry(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, -2);
        }

        @Override
        public void onError(DownloadInfo downloadInfo, BaseException baseException) {
            postStatusMessage(downloadInfo, -1);
        }

        @Override
        public void onStart(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, 1);
        }

        @Override
        public void onProgress(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, 2);
        }

        @Override
        public void onCompleted(DownloadInfo downloadInfo) {
            postStatusMessage(downloadInfo, 11);
        }
    }

    /**
     * Receives the DownloadInfo of the update that fires the one-shot callback.
     */
    public interface DownloadInfoCallback {
        void onDownloadInfo(DownloadInfo info);
    }
}
