/*
 * Process-wide entry point for the download SDK. The first getInstance call wires up the shared
 * downloader: the context holder, service holder, model cache, AppDownloader handlers, notifier,
 * event reporter and install listener. Later calls reuse that wiring. Most task calls forward to
 * the DownloadTaskManager singleton, so every caller shares one task registry. A startup check
 * runs five seconds after construction, and the class also keeps a last-active timestamp and a
 * lazily built ApkUpdateHandler.
 */
package com.ss.android.downloadlib;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import app.listener.ApkUpdateHandler;
import app.listener.IntListener;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.clean.DownloadNotifier;
import com.ss.android.downloadlib.clean.ModelManager;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.appdownloader.startup.StartupChecker;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import download.callback.FlagSetter;
import download.callback.TaskStarter;
import download.listener.DownloadCallback;
import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;

public class DownloadSdk {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private volatile static DownloadSdk instance;

    /**
     * Left null until the first getSettings call.
     */
    private ApkUpdateHandler settings;

    private final DownloadTaskManager taskManager;

    private final DownloadConfigurator downloadStatusListener;

    private long lastActiveTime;

    private final IntListener eventHelper;

    /**
     * Only the context from the first call is used; later calls ignore their argument and return
     * the existing instance.
     */
    public static DownloadSdk getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadSdk.class) {
                if (instance == null) {
                    instance = new DownloadSdk(context);
                }
            }
        }

        return instance;
    }

    private DownloadSdk(Context context) {
        this.taskManager = DownloadTaskManager.getInstance();
        this.downloadStatusListener = new DownloadSetupImpl();
        // Starts at construction time, so getLastActiveTime has a value before any
        // updateLastActiveTime call.
        this.lastActiveTime = System.currentTimeMillis();
        initSdk(context);
        this.eventHelper = EventHelperFactory.create();
    }

    private void initSdk(Context context) {
        // Must run first because each later step reads its context through
        // AppContextHolder.getContext().
        AppContextHolder.init(context);
        DownloadServiceHolder.getInstance(AppContextHolder.getContext());
        ModelManager.getInstance().loadModels();
        AppDownloader.getInstance().init(AppContextHolder.getContext(), "misc_config", new DownloaderConfigHandler(), new DownloaderContextHandler(context), new DownloaderInitHandler());
        // The same DownloadHandler instance is registered with both AppDownloader and the service
        // holder, so both report through one callback.
        final DownloadHandler callback = new DownloadHandler();
        AppDownloader.getInstance().setDownloadHandler(callback);
        DownloadServiceHolder.getInstance(context).setDownloadHandler(callback);
        AppDownloader.getInstance().setNotifier(new DownloadNotifier());
        DownloadComponentManager.setDownloadEventListener(DownloadEventReporter.getInstance());

        AppDownloader.getInstance().setInstallStatusListener(InstallStatusListener.getInstance());

        // The startup check is deferred by 5000 ms on BitmapLoader's scheduler instead of running
        // during construction.
        BitmapLoader.getInstance().postDelayed(() -> {
            StartupChecker.check(AppContextHolder.getContext());
        }, 5000L);
    }

    private DownloadTaskManager getTaskManager() {
        return taskManager;
    }

    @MainThread
    public void updateTaskState(String tag, boolean enable) {
        getTaskManager().setTaskEnabled(tag, enable);
    }

    public DownloadConfigurator getDownloadStatusListener() {
        return this.downloadStatusListener;
    }

    public DownloadInfo queryDownloadInfo(String url) {
        // A null or empty url returns null without querying the downloader.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return AppDownloader.getInstance().getDownloadInfo(AppContextHolder.getContext(), url);
    }

    @MainThread
    public void startDownloadTask(Context ctx, int type, DownloadListener listener, TaskInfo model) {
        getTaskManager().startOrBindTask(ctx, type, listener, model);
    }

    @MainThread
    public void releaseTask(String key, int type) {
        getTaskManager().releaseTask(key, type);
    }

    public void addListener(DownloadCallback listener) {
        getTaskManager().addListener(listener);
    }

    @MainThread
    public void configureTask(String tag, long id, int type, AdEvent event, DownloadFlags helper) {
        getTaskManager().configureTask(tag, id, type, event, helper);
    }

    @MainThread
    public void configureTaskWithCallbacks(String tag, long id, int type, AdEvent event, DownloadFlags helper, TaskStarter itemListener, FlagSetter buttonListener) {
        getTaskManager().configureTaskWithCallbacks(tag, id, type, event, helper, itemListener, buttonListener);
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void updateLastActiveTime() {
        // Nothing in this class refreshes the timestamp after construction; callers must call
        // this.
        lastActiveTime = System.currentTimeMillis();
    }

    public ApkUpdateHandler getSettings() {
        if (settings == null) {
            settings = ApkUpdateHandlerFactory.create();
        }
        return settings;
    }

    public IntListener getEventHelper() {
        return eventHelper;
    }

    public String getAppName() {
        return AppContextHolder.getAppName();
    }

    public void flushCache() {
        // Only BitmapLoader is flushed; the task registry is left untouched.
        BitmapLoader.getInstance().flush();
    }
}
