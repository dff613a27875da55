/*
 * Holds the settings for one APK download and install task: the source URL, where and under what
 * name to save the file, retry, timeout and queue limits, notification and dialog switches, and
 * the callbacks that other code reads back. The constructor needs a context and a task key, and
 * every other value is filled in afterwards through setters that return the same object. The class
 * never checks or combines its values, so a getter returns exactly what was last set, or the field
 * default. The one shared-state rule is the install-status listener list, which is changed only
 * while holding its own lock.
 */
package com.ss.android.socialbase.appdownloader;

import sdk.download.core.common.base.constants.EnqueueType;

import downloader.aidl.depend.DownloadListener;
import downloader.sdk.app.common.core.depend.InstallStatusListener;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.aidl.depend.RangeProvider;
import downloader.sdk.app.common.core.depend.RetryPolicy;
import downloader.aidl.depend.Stream;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator;
import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;
import com.ss.android.socialbase.downloader.downloader.HttpService;
import com.ss.android.socialbase.downloader.model.KeyValuePair;
import com.ss.android.socialbase.downloader.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Setters return this, so a task can be built as one chain of calls. setProgressInterval is the
 * exception: it returns void, so it ends a chain.
 */
public class AppDownloadConfig {
    
    // ---------- 基础 ----------
    private Context appContext;
    private Activity activity;
    private String taskKey;
    private String url;
    private String sourceUrl;
    private String appName;
    private String packageName;
    private String appVersion;
    
    // ---------- 下载路径相关 ----------
    private String savePath;
    private String fileName;
    private List<String> fileNames;
    /**
     * Defaults to the Android package MIME type, so a task that never calls setMimeType is
     * labelled as an APK.
     */
    private String mimeType = "application/vnd.android.package-archive";
    
    // ---------- 下载控制 ----------
    private int retryTimes;
    private RetryPolicy retryPolicy;
    private int connectTimeout;
    private long delayMillis;
    
    // ---------- 进度相关 ----------
    private int progressInterval;
    
    /**
     * resumeDownload, enableNotification, enableInstall, showInstallDialog and allowBackground
     * start as true, so these features are on unless a caller switches them off.
     */
    private boolean resumeDownload = true;
    private boolean autoStart;

    private RangeProvider installConfig;
    
    // ---------- 分片相关 ----------
    private int[] segmentRanges;
    /**
     * Typed ChunkCountCalculator and reached only through setDownloadEventListener and
     * getDownloadEventListener.
     */
    private ChunkCountCalculator downloadEventListener;
    
    // 是否可取消弹窗
    private boolean cancelable;
    
    // 弹窗与通知
    private String dialogTitle;
    
    // 扩展数据（JSON）
    private JSONObject extraJson;
    
    // 是否开启通知
    private boolean enableNotification = true;

    
    // 下载统计
    private long startTime;
    /**
     * Despite its name this holds a DownloadEventHandler, and getDownloadListener returns it. The
     * DownloadListener callbacks are in listener and secondListener below.
     */
    private DownloadEventHandler downloadListener;
    private NotificationHandler notificationHandler;
    private Stream installCallback;
    
    // 下载业务与状态
    
    private boolean autoInstall;
   
    private boolean showNotification;
    private boolean enableInstall = true;
    // 强制弹窗
    private boolean forceShow;

    private boolean showInstallDialog = true;
    private boolean openAfterInstall = false;
    private boolean allowBackground = true;
    private boolean showDownloadTip = false;
    private String notificationText;
    // 键值对列表
    private List<KeyValuePair> downloadInfos;
    /**
     * Upper bound of 5 install attempts unless setMaxInstallRetry changes it. The setter does no
     * range check, so zero or negative values are stored as given.
     */
    private int maxInstallRetry = 5;

    private DownloadListener listener;
    /**
     * Set through setSecondListener and read through getSecondListenerValue, which does not follow
     * the get-plus-field naming the other getters use.
     */
    private DownloadListener secondListener;
    private HttpService downloader;
    private InstallListener installListener;
    private Stream installInterceptor;
    private NotificationClickHandler interceptor;
    private boolean needConfirm;
    /**
     * Created once and never replaced, so every caller of getListeners gets this same list.
     * addListener locks on the list itself, and any other code that changes or walks it must lock
     * on the same object to stay consistent.
     */
    private List<InstallStatusListener> listeners = new ArrayList<>();
    private int priority;
    private boolean hideNotification;
    
    // 入队类型
    private EnqueueType enqueueType = EnqueueType.ENQUEUE_NONE;
    
    // 队列最大大小
    private int maxQueueSize = 150;
    
    // 是否可恢复暂停的下载
    private boolean allowResume;

    public AppDownloadConfig(@NonNull Context appContext, @NonNull String taskKey) {
        this.appContext = appContext.getApplicationContext();
        this.taskKey = taskKey;
    }
    
    public boolean isDebug() {
        return debug;
    }
    
    public boolean isCancelable() {
        return cancelable;
    }
    
    public String getDialogTitle() {
        return dialogTitle;
    }
    
    public boolean isEnableInstall() {
        return enableInstall;
    }
    
    public boolean isForceShow() {
        return forceShow;
    }
    
    private boolean debug;

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public HttpService getDownloader() {
        return downloader;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isHideNotification() {
        return hideNotification;
    }

    public boolean isResumeDownload() {
        return resumeDownload;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public EnqueueType getEnqueueType() {
        return enqueueType;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isNeedConfirm() {
        return needConfirm;
    }

    public RangeProvider getInstallConfig() {
        return installConfig;
    }

    public Stream getInstallCallback() {
        return installCallback;
    }

    public Stream getInstallInterceptor() {
        return installInterceptor;
    }

    public InstallListener getInstallListener() {
        return installListener;
    }

    public NotificationClickHandler getInterceptor() {
        return interceptor;
    }

    public boolean isEnableNotification() {
        return enableNotification;
    }

    public boolean isAllowResume() {
        return allowResume;
    }


    public List<InstallStatusListener> getListeners() {
        return listeners;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }



    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes this
     * config.
     */
    public int[] getSegmentRanges() {
        return segmentRanges;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * A null argument replaces the ENQUEUE_NONE default with null, and getEnqueueType then returns
     * null.
     */
    public AppDownloadConfig setEnqueueType(EnqueueType enqueueType) {
        this.enqueueType = enqueueType;
        return this;
    }

    public AppDownloadConfig setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
        return this;
    }

    public AppDownloadConfig setSecondListener(DownloadListener downloadListener) {
        this.secondListener = downloadListener;
        return this;
    }

    /**
     * Both the null check and the duplicate check run under the list's lock, so two threads adding
     * the same listener still leave a single entry. contains uses equals and the order of
     * insertion is kept. For example, adding A, then B, then A again leaves [A, B], and adding
     * null changes nothing. The method returns this whether or not anything was added.
     */
    public AppDownloadConfig addListener(InstallStatusListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        return this;
    }

    /**
     * Returns the list passed to setFileNames, not a copy, so both sides see later changes. It is
     * null until that setter is called.
     */
    public List<String> getFileNames() {
        return fileNames;
    }

    public AppDownloadConfig setDownloadEventListener(ChunkCountCalculator listener) {
        this.downloadEventListener = listener;
        return this;
    }

    public AppDownloadConfig setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public AppDownloadConfig setInstallInterceptor(Stream installInterceptor) {
        this.installInterceptor = installInterceptor;
        return this;
    }

    public AppDownloadConfig setDownloadListener(DownloadEventHandler downloadListener) {
        this.downloadListener = downloadListener;
        return this;
    }

    public AppDownloadConfig setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * Stores the caller's list reference, so later edits to that list show through
     * getDownloadInfos.
     */
    public AppDownloadConfig setDownloadInfos(List<KeyValuePair> downloadInfos) {
        this.downloadInfos = downloadInfos;
        return this;
    }

    public AppDownloadConfig setShowInstallDialog(boolean showInstallDialog) {
        this.showInstallDialog = showInstallDialog;
        return this;
    }

    /**
     * Keeps a reference to the JSONObject, so later puts on it are visible through getExtraJson.
     */
    public AppDownloadConfig setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
        return this;
    }

    /**
     * Read back through getProgressIntervalValue. A value of zero is the field default and is
     * stored as is.
     */
    public void setProgressInterval(int interval) {
        this.progressInterval = interval;
    }

    public String getSavePath() {
        return savePath;
    }

    public AppDownloadConfig setMaxInstallRetry(int maxInstallRetry) {
        this.maxInstallRetry = maxInstallRetry;
        return this;
    }

    public JSONObject getExtraJson() {
        return extraJson;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public Context getAppContext() {
        return appContext;
    }

    public AppDownloadConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AppDownloadConfig setOpenAfterInstall(boolean openAfterInstall) {
        this.openAfterInstall = openAfterInstall;
        return this;
    }

    public AppDownloadConfig setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    public AppDownloadConfig setUrl(@NonNull String url) {
        this.url = url;
        return this;
    }

    public AppDownloadConfig setShowDownloadTip(boolean showDownloadTip) {
        this.showDownloadTip = showDownloadTip;
        return this;
    }

    public String getTaskKey() {
        return taskKey;
    }

    /**
     * Default is 150. Any int is accepted, including zero or negative values.
     */
    public AppDownloadConfig setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
        return this;
    }

    public AppDownloadConfig setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public AppDownloadConfig setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public AppDownloadConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public AppDownloadConfig setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public AppDownloadConfig setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public AppDownloadConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMimeType() {
        return mimeType;
    }

    public AppDownloadConfig setResumeDownload(boolean resumeDownload) {
        this.resumeDownload = resumeDownload;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public AppDownloadConfig setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
        return this;
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public ChunkCountCalculator getDownloadEventListener() {
        return downloadEventListener;
    }

    public DownloadEventHandler getDownloadListener() {
        return downloadListener;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    /**
     * Paired with setProgressInterval. The value is returned without any unit conversion.
     */
    public int getProgressIntervalValue() {
        return progressInterval;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getMaxInstallRetry() {
        return maxInstallRetry;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public AppDownloadConfig setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
        return this;
    }

    public List<KeyValuePair> getDownloadInfos() {
        return downloadInfos;
    }

    public AppDownloadConfig setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }
    
    public AppDownloadConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }
    
    public AppDownloadConfig setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
        return this;
    }

    public boolean isShowInstallDialog() {
        return showInstallDialog;
    }

    public boolean isOpenAfterInstall() {
        return openAfterInstall;
    }

    public AppDownloadConfig setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public AppDownloadConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppDownloadConfig setHideNotification(boolean hideNotification) {
        this.hideNotification = hideNotification;
        return this;
    }

    public AppDownloadConfig setForceShow(boolean forceShow) {
        this.forceShow = forceShow;
        return this;
    }

    public boolean isShowDownloadTip() {
        return showDownloadTip;
    }

    public AppDownloadConfig setNotificationText(String notificationText) {
        this.notificationText = notificationText;
        return this;
    }

    public AppDownloadConfig setEnableInstall(boolean enableInstall) {
        this.enableInstall = enableInstall;
        return this;
    }

    public boolean isAllowBackground() {
        return allowBackground;
    }

    public AppDownloadConfig setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public AppDownloadConfig setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    /**
     * Read side of setSecondListener. It returns null until that setter is called.
     */
    public DownloadListener getSecondListenerValue() {
        return secondListener;
    }

    public AppDownloadConfig setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }

    // 弹窗
    private boolean showDialog;
}
