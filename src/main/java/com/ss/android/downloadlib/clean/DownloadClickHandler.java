/*
 * Handles taps on a download item (click type 1) or its button (click type 2) and ties a task
 * model, its event parameters and its flags to a download record kept by the download service.
 * onBind registers the model's data with ModelManager and starts an AsyncTask that looks up an
 * existing DownloadInfo, attaches a main-thread listener to it and pushes its status to the
 * registered listeners. handleDownload may first hand the click to install/market handling or a
 * quick app; otherwise it either continues an existing record or starts a new download, possibly
 * after permission or compliance checks. Status updates come back as messages on a main-looper
 * handler, and those messages are handled only while bound. onUnbind drops the cached record, the
 * pending query and the queued messages once no listeners remain.
 */
package com.ss.android.downloadlib.clean;

import download.callback.EmptyDownloadListener;
import download.callback.ErrorListener;
import download.callback.FlagSetter;
import download.callback.TaskStarter;
import download.model.AdEvent;
import download.model.DefaultFlags;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;
import download.task.DownloadSnapshot;
import app.download.model.DownloadModel;
import app.model.MediaRequest;
import app.model.ResourceInfo;
import downloader.watchdog.WeakMessageHandler;
import sdk.download.core.common.base.setting.DownloadSettings;
import sdk.download.core.engine.impl.listener.DownloadInfoListener;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ss.android.downloadlib.DownloadEventReporter;
import com.ss.android.downloadlib.ResumeCallback;
import com.ss.android.downloadlib.ResumeInterceptor;
import com.ss.android.downloadlib.DownloadMonitor;
import com.ss.android.downloadlib.ResumeRecorder;
import com.ss.android.downloadlib.addownload.compliance.ComplianceManager;
import com.ss.android.downloadlib.util.AsyncTaskUtils;
import com.ss.android.downloadlib.util.DownloadExtras;
import com.ss.android.downloadlib.utils.DownloadUtils;
import com.ss.android.downloadlib.util.Logger;
import com.ss.android.downloadlib.util.OpenAppUtils;
import com.ss.android.downloadlib.utils.PermissionUtils;
import com.ss.android.socialbase.appdownloader.AppDownloadDepends;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Takes messages from mainHandler through onMessage, and onMessage ignores every message while
 * bound is false.
 */
public class DownloadClickHandler implements DownloadController, WeakMessageHandler.MessageCallback {
    private static final String TAG = "OooOO0O";
    /**
     * Runs on the main looper with this object as its callback; messages 3, 4 and 5 arrive here,
     * and onUnbind clears every message still queued.
     */
    private final WeakMessageHandler mainHandler = new WeakMessageHandler(Looper.getMainLooper(), this);
    /**
     * Keyed by the caller's hash code. putListener stores either the listener itself or a
     * SoftReference to it, depending on a setting, so the code here passes the map to
     * DownloadStarter instead of casting its values. Key Integer.MIN_VALUE is kept for the
     * placeholder listener from onBind.
     */
    private final Map<Integer, Object> listeners = new ConcurrentHashMap<>();
    /**
     * Attached to the service's record by id in QueryTask and passed to startDownload, so service
     * callbacks reach mainHandler.
     */
    private final DownloadInfoListener downloadListener = new DownloadStarter.HandlerDownloadListener(mainHandler);
    /**
     * Stays -1 until bindModel or setDownloadId runs; it is the key for every ModelManager lookup
     * and every event report.
     */
    private long downloadId = -1;
    private TaskInfo downloadModel = null;
    private AdEvent downloadRequest = null;
    /**
     * May be null; getEventListener creates and caches a DefaultFlags on first use.
     */
    private DownloadFlags eventListener = null;
    /**
     * The cached service record. QueryTask and message 3 set it, onUnbind clears it, and null
     * means no known record, which sends a button click down the new-download path.
     */
    private DownloadInfo downloadInfo;
    /** The id of the download the last click started, for a stop before its first status. */
    private int startedDownloadId;
    private DownloadSnapshot clickHelper;
    private DownloadStarter dispatcher = new DownloadStarter();
    private QueryTask queryTask;
    /**
     * Soft references, so this handler does not keep the listeners alive; each is used at most
     * once and then cleared.
     */
    private SoftReference<TaskStarter> itemClickListenerRef;
    private SoftReference<FlagSetter> buttonClickListenerRef;
    private WeakReference<Context> contextRef;
    /**
     * bound and unbindTime change only in onBind and onUnbind.
     */
    private boolean bound;
    private long unbindTime;
    /**
     * True when the download mode of the event params is 0; set in setDownloadModel and used to
     * choose the new-download path.
     */
    private boolean isNotStarted;
    private CleanSpaceHandler taskHandler = new CleanSpaceHandler(mainHandler);
    /**
     * Read once when the object is built; it picks setMainThreadListener(id, listener, false) over
     * bindMainThreadListener each time the listener is attached.
     */
    private final boolean callbackTwice =
            DownloadSettings.getGlobal().optBoolean("ttdownloader_callback_twice");

    /**
     * Wraps a record in a message with what 3, so onMessage stores it as downloadInfo and the
     * dispatcher handles it on the main thread; beginDownload uses this for its failure record.
     */
    private void sendInfoMessage(DownloadInfo info) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = info;
        mainHandler.sendMessage(msg);
    }

    private void performButtonClick(boolean canShowTips) {
        prepareButtonClick(canShowTips);
    }

    // Opens the quick app first; on success the regular click is replayed after a delay unless intercepted.
    private boolean tryPerformButtonClick(int clickType) {
        // Returns false with no side effects when the quick-app gate is closed, so handleDownload
        // falls back at once to the normal click.
        if (!isNewDownloaderEnabled()) {
            return false;
        }
        // Click type 1 maps to message 5, which replays the item click, and type 2 maps to message
        // 4, which replays the button click; handleDownload rejects other types before this point.
        int messageType = -1;
        String pkgName = downloadModel.getResumeController().getValue();
        if (clickType == 1) {
            messageType = 5;
        }
        if (clickType == 2) {
            messageType = 4;
        }
        if (downloadModel instanceof MediaRequest) {
            ((MediaRequest) downloadModel).setMaxAttempts(3);
        }
        boolean result = OpenAppUtils.tryOpenQuickApp(AppContextHolder.getContext(), pkgName);
        if (result) {
            DownloadEventReporter.getInstance().reportClick(this.downloadId, clickType);
            Message msg = Message.obtain();
            // The message carries the total bytes as obj, which onMessage does not read for types
            // 4 and 5. The replay fires after QuickAppChecker's check interval unless the
            // interceptor claims it or onUnbind removes it first.
            msg.what = messageType;
            msg.obj = downloadModel.getTotalBytes();
            mainHandler.sendMessageDelayed(msg, QuickAppChecker.getInstance().getCheckInterval());
            QuickAppChecker.getInstance().sendQuickAppMessage(messageType, downloadModel, downloadRequest);
        } else {
            // A failed quick-app open is reported with code 0 and returns false, so the caller
            // runs the regular click right away.
            DownloadEventReporter.getInstance().reportQuickAppResult(this.downloadId, false, 0);
        }
        return result;
    }

    private void handleItemClick(boolean canShowTips) {
        // canShowTips is true on a direct click and false on the replay from message 5, so a click
        // report is sent only once per tap.
        if (canShowTips) {
            DownloadEventReporter.getInstance().reportClick(downloadId, 1);
        }
        performItemClick();
    }

    private void prepareButtonClick(boolean canShowTips) {
        // When the model's notification_opt_2 setting is 1, the record's notification is cancelled
        // before the click is handled.
        if (DownloadExtras.getDownloadSettings(downloadModel).optInt("notification_opt_2") == 1) {
            cancelShowOrCancelNotificationIfNeed();
        }
        performButtonClickInternal(canShowTips);
    }

    private void cancelShowOrCancelNotificationIfNeed() {
        if (downloadInfo != null) {
            DownloadNotificationManager.getInstance().cancel(downloadInfo.getId());
        }
    }

    /**
     * Continues an existing record or starts a new download, depending on the cached record's
     * status.
     */
    private void performButtonClickInternal(boolean canShowTips) {
        String logTag = TAG;
        Logger.log(logTag, "performButtonClickWithNewDownloader", null);
        // With fix_info on, the cached record is reloaded from the service by id, so the status
        // checks below see current data.
        if (downloadInfo != null && DownloadSettings.getGlobal().optBoolean("fix_info")) {
            downloadInfo = DownloadServiceHolder.getInstance(getContext()).getDownloadInfo(downloadInfo.getId());
        }
        DownloadInfo tempInfo = downloadInfo;
        // The continue branch runs only for a record with a nonzero status that either has status
        // -3 or is known to the service. Status 0 or no record at all takes the new-download
        // branch.
        if ((tempInfo != null && (tempInfo.getStatus() == -3 || DownloadServiceHolder.getInstance(AppContextHolder.getContext()).hasDownloadRecord(downloadInfo.getId()))) && (downloadInfo.getStatus() != 0)) {
            Logger.log(logTag, "performButtonClickWithNewDownloader continue download, status:" + downloadInfo.getStatus(), null);
            if (downloadInfo != null && downloadModel != null) {
                downloadInfo.setOnlyWifi(downloadModel.isCancelled());
            }
            final int curDownloadStatus = downloadInfo.getStatus();
            final int id = downloadInfo.getId();
            DownloadModel curDownloadModel = ModelManager.getInstance().findModel(downloadInfo);
            // For statuses -4, -2 and -1 the model's resume time and clicked byte count are
            // recorded, and the click goes through taskHandler.prepareDownload with the record's
            // byte counts. The status click is forwarded only if taskHandler is not processing
            // when the callback runs.
            if (curDownloadStatus == -4 || curDownloadStatus == -2 || curDownloadStatus == -1) {
                dispatcher.handleDownloadStatus(downloadInfo, canShowTips);
                if (curDownloadModel != null) {
                    curDownloadModel.setRecentDownloadResumeTime(System.currentTimeMillis());
                    curDownloadModel.setClickDownloadSize(downloadInfo.getCurBytes());
                }
                downloadInfo.setResumeRequested(false);
                taskHandler.setCallback(new DownloadBundle(downloadId, downloadModel,
                        getDownloadParams(), getEventListener()));
                taskHandler.prepareDownload(id, downloadInfo.getCurBytes(), downloadInfo.getTotalBytes(),
                        new ActionCallback() {
                            @Override
                            public void onAction() {
                                if (taskHandler.isProcessing()) {
                                    return;
                                }
                                AppDownloader.getInstance().handleStatusClick(AppContextHolder.getContext(), id, curDownloadStatus);
                            }
                        });
            } else if (DownloadStatusHelper.needsResumeCheck(curDownloadStatus)) {
                taskHandler.setProcessing(true);
                ResumeRecorder.getInstance().record(ModelManager.getInstance().getModelById(downloadId));
                ResumeInterceptor.getInstance().intercept(curDownloadModel, curDownloadStatus, new ResumeCallback() {
                    @Override
                    public void onContinue(DownloadModel model) {
                        dispatcher.handleDownloadStatus(downloadInfo, canShowTips);
                        AppDownloader.getInstance().handleStatusClick(AppContextHolder.getContext(), id, curDownloadStatus);
                    }
                });
            } else {
                dispatcher.handleDownloadStatus(downloadInfo, canShowTips);
                AppDownloader.getInstance().handleStatusClick(AppContextHolder.getContext(), id, curDownloadStatus);
            }
        } else {
            // The bundle's marketOptions and taskInfo decide between an immediate start, a
            // listener hand-off and a compliance dialog.
            DownloadBundle downloadBundle = ModelManager.getInstance().getBundle(downloadId);
            if (downloadInfo == null || downloadInfo.getStatus() == 0) {
                // Download mode 0 with auto-retry and a button listener: the listener is called
                // first. If it was already collected, nothing starts. If it was called, the
                // download starts only when the market options allow auto download on card show.
                if (isNotStarted) {
                    if (downloadModel.isAutoRetry() && buttonClickListenerRef != null) {
                        if (!invokeButtonClickListener()) {
                            return;
                        }
                        if (downloadBundle.marketOptions == null || !downloadBundle.marketOptions.isAutoDownloadOnCardShow()) {
                            return;
                        }
                        startDownloadWithPermission(canShowTips);
                    } else {
                        startDownloadWithPermission(canShowTips);
                    }
                } else {
                    // Other modes with the compliance dialog enabled start the download only when
                    // there is no taskInfo, compliance is not required, or showCompliance returns
                    // false. A dialog that was shown leaves the start to it.
                    if (downloadModel.isAutoRetry() && downloadBundle.marketOptions != null && downloadBundle.marketOptions.isEnableShowComplianceDialog()) {
                        if (downloadBundle.taskInfo == null
                                || !ComplianceManager.getInstance().isComplianceRequired(downloadBundle.taskInfo)
                                || !ComplianceManager.getInstance().showCompliance(downloadBundle)) {
                            startDownloadWithPermission(canShowTips);
                        }
                    } else {
                        startDownloadWithPermission(canShowTips);
                    }
                }
            } else {
                // A record with a nonzero status that failed the continue test is started again as
                // a new download.
                startDownloadWithPermission(canShowTips);
            }
        }
    }

    private void beginDownload() {
        // Every listener gets onPrepare before the service start, so it sees the model and flags
        // used for this download.
        for (DownloadListener listener : DownloadStarter.collectDownloadListeners(listeners)) {
            listener.onPrepare(downloadModel, getEventListener());
        }
        int result = dispatcher.startDownload(AppContextHolder.getContext(), downloadListener);
        // Kept so stopDownloadAction can find the record before any status message has set
        // downloadInfo.
        startedDownloadId = result;
        Logger.log(TAG, "beginDownloadWithNewDownloader id:" + result, null);
        if (result != 0) {
            // A nonzero id means the start was accepted. With no cached record, or with
            // fix_click_start on, the dispatcher waits for the service callback; otherwise it
            // reports the cached record's status with no click event.
            if ((this.downloadInfo == null || DownloadSettings.getGlobal().optBoolean("fix_click_start"))) {
                dispatcher.initPendingCallback();
            } else {
                dispatcher.handleDownloadStatus(this.downloadInfo, false);
            }
        } else {
            // An id of 0 means the start failed. A new record with status -1 goes through message
            // 3 so the listeners show the failure, and a BaseException with code 2 is reported.
            DownloadInfo info = new DownloadInfo.Builder(downloadModel.getName())
                    .build();
            info.setStatus(-1);
            sendInfoMessage(info);
            DownloadEventReporter.getInstance().reportFailure(downloadId, new BaseException(2, "start download failed, id=0"));
            DownloadUtils.reportInvalidState();
        }
        // After the start, the dispatcher may also ask for the item click, which opens the item
        // via the listener or handler.
        if (dispatcher.shouldPromptInstall(hasDownloadInfo())) {
            Logger.log(TAG, "beginDownloadWithNewDownloader onItemClick id:" + result, null);
            dispatchItemClick();
        }
    }

    private void dispatchItemClick() {
        // A live item listener is called once and its reference cleared, so later item clicks go
        // to the shared item-click handler. A collected reference also falls through to that
        // handler.
        if (itemClickListenerRef != null && itemClickListenerRef.get() != null) {
            itemClickListenerRef.get().start(downloadModel, getDownloadParams(), getEventListener());
            itemClickListenerRef = null;
        } else {
            AppContextHolder.getItemClickHandler().enqueueWithHandler(getContext(), downloadModel, getEventListener(), getDownloadParams());
        }
    }

    private boolean isNewDownloaderEnabled() {
        JSONObject settings = AppContextHolder.getSettings();
        // A nonzero quick_app_enable_switch (default 0) closes the gate. With 0, quick apps are
        // tried only when the model has valid app info and the cached record is idle.
        if (settings.optInt("quick_app_enable_switch", 0) != 0) {
            return false;
        }
        return QuickAppChecker.hasValidAppInfo(downloadModel) && QuickAppChecker.isDownloadIdle(downloadInfo);
    }

    private Context getContext() {
        // Prefers the caller's context while it is still alive and otherwise uses the app context.
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get();
        }
        return AppContextHolder.getContext();
    }

    @NonNull
    private DownloadFlags getEventListener() {
        // Caching the default means the object registered with ModelManager.putFlags is the same
        // one later changed by setEventListener.
        if (eventListener == null) {
            eventListener = new DefaultFlags();
        }
        return eventListener;
    }

    @NonNull
    private AdEvent getDownloadParams() {
        // The default is not cached, so with no request each call builds a new ResourceInfo.
        if (downloadRequest == null) {
            return new ResourceInfo.Builder().build();
        }
        return downloadRequest;
    }

    private void performItemClick() {
        String logTag = TAG;
        Logger.log(logTag, "performItemClickWithNewDownloader", null);
        // When the dispatcher says a download is needed, the item click runs the button logic
        // directly with canShowTips false. That skips the type-2 click report and the notification
        // check in prepareButtonClick.
        if (dispatcher.isDownloadRequired(downloadInfo)) {
            Logger.log(logTag, "performItemClickWithNewDownloader ButtonClick", null);
            performButtonClickInternal(false);
        } else {
            Logger.log(logTag, "performItemClickWithNewDownloader onItemClick", null);
            dispatchItemClick();
        }
    }

    private void startDownload() {
        // No record exists yet, so prepareDownload gets id 0 and zero byte counts; the callback
        // starts the download only if taskHandler is not processing.
        taskHandler.setCallback(new DownloadBundle(downloadId, downloadModel,
                getDownloadParams(), getEventListener()));
        taskHandler.prepareDownload(0, 0L, 0L, new ActionCallback() {
            @Override
            public void onAction() {
                if (taskHandler.isProcessing()) {
                    return;
                }
                beginDownload();
            }
        });
    }

    private DownloadSnapshot getDownloadStatusListener() {
        // Created on demand and dropped by onUnbind, so each bind session starts with a new
        // snapshot.
        if (clickHelper == null) {
            clickHelper = new DownloadSnapshot();
        }
        return clickHelper;
    }

    public DownloadClickHandler setEventListener(DownloadFlags flags) {
        this.eventListener = flags;
        // Model-specific overrides are applied after storing the flags: force_auto_open set to 1
        // forces a retry count of 1. Because of this, bindModel must already have set
        // downloadModel.
        if (DownloadExtras.getDownloadSettings(downloadModel).optInt("force_auto_open") == 1) {
            getEventListener().setRetryCount(1);
        }
        JSONObject extra;
        // With fix_show_dialog on, models whose extra JSON has a positive subprocess value get
        // checked set to false; getExtraJson is called only when the setting is on.
        if (DownloadSettings.getGlobal().optBoolean("fix_show_dialog")
                && (extra = downloadModel.getExtraJson()) != null && extra.optInt("subprocess") > 0) {
            getEventListener().setChecked(false);
        }
        // Stored under the current downloadId, so this must run after the id is bound, or it is
        // stored under -1.
        ModelManager.getInstance().putFlags(downloadId, getEventListener());
        return this;
    }

    @Override
    public DownloadController attachModel(AdEvent downloadParams) {
        return setDownloadModel(downloadParams);
    }

    @Override
    public DownloadController setItemClickListener(TaskStarter itemClickListener) {
        if (itemClickListener == null) {
            itemClickListenerRef = null;
        } else {
            // A null listener clears the reference; otherwise only a soft reference is kept, and
            // it is used once by dispatchItemClick.
            itemClickListenerRef = new SoftReference<>(itemClickListener);
        }
        return this;
    }

    @Override
    public DownloadController attachModelFast(TaskInfo info) {
        return bindModel(info);
    }

    @Override
    public DownloadController setButtonClickListener(FlagSetter listener) {
        if (listener == null) {
            buttonClickListenerRef = null;
        } else {
            // Used once and then cleared by invokeButtonClickListener.
            buttonClickListenerRef = new SoftReference<>(listener);
        }
        return this;
    }

    @Override
    public DownloadController attachEventListener(DownloadFlags downloadFlags) {
        return setEventListener(downloadFlags);
    }

    @Override
    public DownloadController addListener(int hashCode, DownloadListener listener) {
        return putListener(hashCode, listener);
    }

    /**
     * Looks up an existing record off the main thread and, in onPostExecute, hooks the service
     * listener to it and publishes its status.
     */
    private class QueryTask extends AsyncTask<String, Void, DownloadInfo> {
        @Override
        protected DownloadInfo doInBackground(String... params) {
            DownloadInfo result = null;
            // The lookup is skipped and null returned when the first parameter is empty; only
            // params[0], the model name from queryDownloadInfoAsync, is read.
            if (params != null && (params.length < 1 || !TextUtils.isEmpty(params[0]))) {
                String packageName = params[0];
                // With an etag, the service is asked by name and etag first; AppDownloader's
                // lookup is the fallback when that yields nothing.
                if (downloadModel != null && !TextUtils.isEmpty(downloadModel.getEtag())) {
                    result = DownloadServiceHolder.getInstance(AppContextHolder.getContext())
                            .getDownloadInfoByUrl(packageName, downloadModel.getEtag());
                }
                if (result == null) {
                    result = AppDownloader.getInstance().getAppDownloadInfo(AppContextHolder.getContext(), packageName);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DownloadInfo info) {
            super.onPostExecute(info);
            // A cancelled task, which queryDownloadInfoAsync or onUnbind causes, or a missing
            // model leaves the state untouched.
            if (isCancelled() || downloadModel == null) {
                return;
            }
            try {
                String baseUrl = downloadModel.getBaseUrl();
                int retryCount = downloadModel.getRetryCount();
                // The package check result is reported and its availability decides which path
                // runs below.
                PackageStatus helper = DownloadUtils.checkPackageStatus(baseUrl, retryCount, downloadModel.getUserAgent());
                PackageStateReporter.getInstance().report(downloadModel.getRetryCount(), helper.getCode(), ModelManager.getInstance().findModel(info));
                boolean dbAssistEnabled = helper.isAvailable();
                // No usable record: null, id 0, or a deleted file while the package is not
                // available.
                if (info == null || info.getId() == 0
                        || (!dbAssistEnabled && DownloadServiceHolder.getInstance(AppContextHolder.getContext()).isFileDeleted(info))) {
                    // A deleted file also cancels the record's notification and drops the cached
                    // record.
                    if (info != null && DownloadServiceHolder.getInstance(AppContextHolder.getContext()).isFileDeleted(info)) {
                        DownloadNotificationManager.getInstance().cancel(info.getId());
                        downloadInfo = null;
                    }
                    // A cached record that is still present has its service listener detached and
                    // attached again with the same callbackTwice choice.
                    if (downloadInfo != null) {
                        DownloadServiceHolder.getInstance(AppContextHolder.getContext()).removeMainThreadListener(downloadInfo.getId());
                        if (callbackTwice) {
                            DownloadServiceHolder.getInstance(getContext())
                                    .setMainThreadListener(downloadInfo.getId(), downloadListener, false);
                        } else {
                            DownloadServiceHolder.getInstance(getContext())
                                    .bindMainThreadListener(downloadInfo.getId(), downloadListener);
                        }
                    }
                    // If the package is available, a new record with status -3 is sent to the
                    // listeners. Otherwise each listener gets onStart and the cached record is
                    // cleared.
                    if (dbAssistEnabled) {
                        downloadInfo = new DownloadInfo.Builder(downloadModel.getName())
                                .build();
                        downloadInfo.setStatus(-3);
                        dispatcher.dispatchDownloadStatus(downloadInfo, getDownloadStatusListener(),
                                DownloadStarter.collectDownloadListeners(listeners));
                    } else {
                        for (DownloadListener listener : DownloadStarter.collectDownloadListeners(listeners)) {
                            listener.onStart();
                        }
                        downloadInfo = null;
                    }
                } else {
                    // The old listener for this id is removed first so attaching it again below
                    // does not register it twice.
                    DownloadServiceHolder.getInstance(AppContextHolder.getContext()).removeMainThreadListener(info.getId());
                    // A cached record marked -4, which notifyListenersPaused sets, makes the
                    // lookup result be ignored, and null is sent to the listeners instead.
                    if (downloadInfo != null && downloadInfo.getStatus() == -4) {
                        downloadInfo = null;
                    } else {
                        downloadInfo = info;
                        if (callbackTwice) {
                            DownloadServiceHolder.getInstance(AppContextHolder.getContext())
                                    .setMainThreadListener(downloadInfo.getId(), downloadListener, false);
                        } else {
                            DownloadServiceHolder.getInstance(AppContextHolder.getContext())
                                    .bindMainThreadListener(downloadInfo.getId(), downloadListener);
                        }
                    }
                    dispatcher.dispatchDownloadStatus(downloadInfo, getDownloadStatusListener(),
                            DownloadStarter.collectDownloadListeners(listeners));
                }
                dispatcher.reportFileStatus(downloadInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void queryDownloadInfoAsync() {
        // An unfinished earlier query is cancelled so only the latest result is applied, since
        // onPostExecute checks isCancelled.
        if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
            queryTask.cancel(true);
        }
        queryTask = new QueryTask();
        AsyncTaskUtils.execute(queryTask, new String[]{downloadModel.getName(), downloadModel.getBaseUrl()});
    }

    private boolean invokeButtonClickListener() {
        // A missing or collected listener is reported as error code 7 and stops the start in
        // performButtonClickInternal.
        if (buttonClickListenerRef == null || buttonClickListenerRef.get() == null) {
            DownloadMonitor.ErrorReporter
                    .report(downloadId, new BaseException(7,
                            "downloadSDK: mDownloadButtonClickListener has recycled"));
            return false;
        }
        buttonClickListenerRef.get().setFlag(true);
        // Cleared after one call, so a second start on this path reports the error code 7 case.
        buttonClickListenerRef = null;
        return true;
    }

    public DownloadClickHandler putListener(int hashCode, DownloadListener listener) {
        // A null listener is ignored and a repeated hash code replaces the earlier entry. The
        // setting back_use_softref_listener equal to 1 stores a strong reference; any other value
        // stores a SoftReference.
        if (listener != null) {
            if (AppContextHolder.getSettings()
                    .optInt("back_use_softref_listener") == 1) {
                listeners.put(hashCode, listener);
            } else {
                listeners.put(hashCode, new SoftReference<>(listener));
            }
        }
        return this;
    }

    public DownloadClickHandler setContext(Context context) {
        // The weak reference is set only for a non-null context, but AppContextHolder.setContext
        // is called with null too.
        if (context != null) {
            contextRef = new WeakReference<>(context);
        }
        AppContextHolder.setContext(context);
        return this;
    }

    public DownloadClickHandler setDownloadModel(AdEvent downloadRequest) {
        this.downloadRequest = downloadRequest;
        // Computed from getDownloadParams, so a null request is judged by a new default
        // ResourceInfo.
        isNotStarted = getDownloadParams().getDownloadMode() == 0;
        // Registered under the current downloadId, so bindModel or setDownloadId should run first.
        ModelManager.getInstance().putEvent(downloadId, getDownloadParams());
        return this;
    }

    public DownloadClickHandler bindModel(TaskInfo info) {
        if (info != null) {
            ModelManager.getInstance().putModel(info);
            // The id is taken from info.getTotalBytes() and becomes the ModelManager key for all
            // later calls.
            downloadId = info.getTotalBytes();
            downloadModel = info;
            if (MarketHelper.isMarketModel(info)) {
                ((MediaRequest) info).setDuration(3L);
                DownloadModel model = ModelManager.getInstance().getModelById(downloadId);
                // For market models, the stored model is saved only when its value is not already
                // 3, so rebinding does not cause repeated saves.
                if (model != null && model.getExtValue() != 3L) {
                    model.setExtValue(3L);
                    ModelManager.getInstance().save(model);
                }
            }
        }
        return this;
    }

    public void startDownloadWithPermission(boolean canShowTips) {
        if (canShowTips) {
            DownloadEventReporter.getInstance().reportClick(downloadId, 2);
        }
        // Without WRITE_EXTERNAL_STORAGE and with the flags not finished, the model's name is
        // replaced by the dispatcher's external download directory.
        if (!PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                && !getEventListener().isFinished()) {
            downloadModel.withName(dispatcher.getExternalDownloadDir());
        }
        // Storage-check mode 0 defers the start to the dispatcher's check: onError starts the
        // download, while onErrorMessage only logs, so that outcome starts nothing. Any other mode
        // starts at once.
        if (DownloadExtras.getStorageCheckMode(downloadModel) == 0) {
            Logger.log(TAG, "performButtonClickWithNewDownloader not start", null);
            dispatcher.checkStoragePermission(new ErrorListener() {
                @Override
                public void onError() {
                    Logger.log(TAG, "performButtonClickWithNewDownloader start download", null);
                    startDownload();
                }

                @Override
                public void onErrorMessage(String message) {
                    Logger.log(TAG, "performButtonClickWithNewDownloader onDenied", null);
                }
            });
        } else {
            startDownload();
        }
    }

    public boolean hasDownloadInfo() {
        return downloadInfo != null;
    }

    public void notifyListenersAttached() {
        // Posted to the main handler so listeners get onPause on the main thread; a pending post
        // is dropped if onUnbind clears the handler first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : DownloadStarter.collectDownloadListeners(listeners)) {
                    listener.onPause(getDownloadStatusListener());
                }
            }
        });
    }

    public void notifyListenersPaused() {
        // With no listeners this does nothing. Otherwise each listener gets onStart and the cached
        // record is marked -4, which QueryTask later reads to drop that record.
        if (listeners.size() != 0) {
            for (DownloadListener listener : DownloadStarter.collectDownloadListeners(listeners)) {
                listener.onStart();
            }
            if (downloadInfo != null) {
                downloadInfo.setStatus(-4);
            }
        }
    }

    @Override
    public void onBind() {
        bound = true;
        // The event and flags are registered again before the query so they are present under this
        // id while the lookup runs.
        ModelManager.getInstance().putEvent(downloadId, getDownloadParams());
        ModelManager.getInstance().putFlags(downloadId, getEventListener());
        dispatcher.bindDownloadId(downloadId);
        queryDownloadInfoAsync();
        // With enable_empty_listener at its default of 1, a placeholder fills key
        // Integer.MIN_VALUE. Removing caller listeners by hash code then never empties the map, so
        // only onUnbind(0) fully unbinds, unless a caller passes that key.
        if (AppContextHolder.getSettings().optInt("enable_empty_listener", 1) == 1
                && listeners.get(Integer.MIN_VALUE) == null) {
            putListener(Integer.MIN_VALUE, new EmptyDownloadListener());
        }
    }

    @Override
    public DownloadController attachContext(Context context) {
        return setContext(context);
    }

    @Override
    public long getUnbindTime() {
        return unbindTime;
    }

    @Override
    public void pauseDownload() {
        // Only removes this id from ModelManager; the service download is not touched.
        ModelManager.getInstance().remove(downloadId);
    }

    @Override
    public boolean isBound() {
        return bound;
    }

    @Override
    public void handleDownload(int clickType) {
        // Type 1 is the item click and type 2 the button click; any other value throws before any
        // state changes.
        if (clickType != 1 && clickType != 2) {
            throw new IllegalArgumentException("error actionType");
        }
        dispatcher.bindDownloadId(downloadId);
        // An invalid bundle is only reported, and the click still goes on.
        if (!ModelManager.getInstance().getBundle(downloadId).isValid()) {
            DownloadUtils.reportInvalidState();
        }
        // When the dispatcher handles the click as an install or market action, nothing else runs.
        if (dispatcher.tryInstallOrMarket(getContext(), clickType, isNotStarted)) {
            return;
        }
        boolean result = tryPerformButtonClick(clickType);
        switch (clickType) {
            case 1:
                if (!result) {
                    Logger.log(TAG, "handleDownload id:" + downloadId + ",tryPerformItemClick:", null);
                    handleItemClick(true);
                }
                break;
            case 2:
                if (!result) {
                    Logger.log(TAG, "handleDownload id:" + downloadId + ",tryPerformButtonClick:", null);
                    performButtonClick(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onUnbind(int hashCode) {
        // A hash code of 0 removes every listener, the placeholder too.
        if (hashCode == 0) {
            listeners.clear();
        } else {
            listeners.remove(hashCode);
        }
        boolean unbind = listeners.isEmpty();
        // Full unbind when no listener remains: the service listener is detached, an unfinished
        // query is cancelled, and queued messages are removed, including delayed quick-app
        // replays.
        if (unbind) {
            bound = false;
            unbindTime = System.currentTimeMillis();
            if (downloadInfo != null) {
                DownloadServiceHolder.getInstance(AppContextHolder.getContext()).removeMainThreadListener(downloadInfo.getId());
            }
            if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
                queryTask.cancel(true);
            }
            // Runs before downloadInfo is cleared so the pending callback still gets the last
            // known record.
            dispatcher.notifyPendingCallback(downloadInfo);
            Logger.log(TAG, "onUnbind removeCallbacksAndMessages, downloadUrl:" + (downloadInfo == null ? "" : downloadInfo.getUrl()), null);
            mainHandler.removeCallbacksAndMessages(null);
            clickHelper = null;
            downloadInfo = null;
            startedDownloadId = 0;
        }
        return unbind;
    }

    @Override
    public void stopDownloadAction(boolean isSdkStop) {
        // Uses the cached record if there is one; otherwise, if a start returned a nonzero id, the
        // record is loaded from the service by that id. With neither, nothing happens.
        DownloadInfo downloadInfo = this.downloadInfo != null || startedDownloadId == 0 ? this.downloadInfo
                : DownloadServiceHolder.getInstance(getContext()).getDownloadInfo(startedDownloadId);
        if (downloadInfo != null) {
            // An SDK stop calls the delete handler, if one is set, and then cancels through the
            // service with true. Any other stop sends a DOWNLOAD_DELETE intent with the record id
            // to DownloadHandlerService.
            if (isSdkStop) {
                AppDownloadDepends.DeleteHandler handler = AppDownloader.getInstance().getDeleteHandler();
                if (handler != null) {
                    handler.onDelete(downloadInfo);
                }
                DownloadServiceHolder.getInstance(DownloadComponentManager.getAppContext())
                        .cancel(downloadInfo.getId(), true);
            } else {
                Intent intent = new Intent(AppContextHolder.getContext(), DownloadHandlerService.class);
                intent.setAction("android.ss.intent.action.DOWNLOAD_DELETE");
                intent.putExtra("extra_click_download_ids",
                        downloadInfo.getId());
                AppContextHolder.getContext().startService(intent);
            }
        }
    }

    @Override
    public DownloadController setDownloadId(long downloadId) {
        // A non-positive id is only reported. A positive id is applied only when ModelManager has
        // a TaskInfo for it; otherwise the handler stays on its old id and model.
        if (downloadId > 0) {
            TaskInfo info = ModelManager.getInstance().getTaskInfo(downloadId);
            if (info != null) {
                this.downloadModel = info;
                this.downloadId = downloadId;
                dispatcher.bindDownloadId(downloadId);
            }
        } else {
            DownloadUtils.reportInvalidState();
        }
        return this;
    }

    @Override
    public void onMessage(Message msg) {
        // Messages that arrive after unbind, such as late service updates, are dropped.
        if (msg == null || !bound) {
            return;
        }
        switch (msg.what) {
            case 5:
                // A delayed quick-app replay is dropped if the interceptor claims it; otherwise
                // result code 1 is reported and the item click runs without another click report.
                if (AppContextHolder.getQuickAppInterceptor() != null
                        && AppContextHolder.getQuickAppInterceptor().intercept()) {
                    return;
                }
                DownloadEventReporter.getInstance().reportQuickAppResult(downloadId, false, 1);
                handleItemClick(false);
                break;
            case 4:
                // Same as message 5 for the button click, reported with code 2 and run with
                // canShowTips false.
                if (AppContextHolder.getQuickAppInterceptor() != null
                        && AppContextHolder.getQuickAppInterceptor().intercept()) {
                    return;
                }
                DownloadEventReporter.getInstance().reportQuickAppResult(downloadId, false, 2);
                performButtonClick(false);
                break;
            case 3:
                // The record is stored before dispatch so hasDownloadInfo and later clicks see the
                // latest status.
                downloadInfo = (DownloadInfo) msg.obj;
                dispatcher.handleDownloadMessage(msg, getDownloadStatusListener(), listeners);
                break;
            default:
                break;
        }
    }

    interface IdCallback {
        void onId(long id);
    }

    /**
     * Passed to CleanSpaceHandler.prepareDownload; each implementation here first returns early
     * while taskHandler is processing.
     */
    interface ActionCallback {
        void onAction();
    }
}
