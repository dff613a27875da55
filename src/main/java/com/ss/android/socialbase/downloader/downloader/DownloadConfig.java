/*
 * Holds the settings a host passes when it sets up the downloader. Only five things are stored:
 * the context, a NotificationManager2, a SettingsProvider, a NotificationClickHandler and a list
 * of download monitors. Every other getter returns a fixed value: null, 0, false, or true for auto
 * boot. Setters return the same object so they can be chained.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import downloader.aidl.depend.DownloadListener;
import downloader.aidl.depend.NotificationClickHandler;
import sdk.download.lib.base.core.depend.DownloadRequestFactory;
import sdk.download.lib.base.core.depend.SettingsProvider;
import sdk.download.lib.base.core.monitor.MonitorListener;
import sdk.download.lib.base.core.network.DnsResolver;
import sdk.download.lib.base.core.network.DownloadHeadHttpService;
import sdk.download.lib.base.core.network.DownloadHttpService;

/**
 * What a host app hands to DownloadServiceHolder.initialize. Anything left unset is null or 0,
 * and DownloadComponentManager then keeps its own default.
 */
public class DownloadConfig {
    /**
     * Fixed at construction; the class neither checks nor replaces it, so a null context stays
     * null.
     */
    private final Context context;
    private NotificationManager2 notificationManager;
    private SettingsProvider settingsProvider;
    private NotificationClickHandler notificationClickHandler;
    /**
     * Created empty and never replaced; getDownloadMonitors returns this same list, so a caller
     * adds monitors by adding to it.
     */
    private final List<DownloadListener> downloadMonitors = new ArrayList<>();

    public DownloadConfig(Context context) {
        this.context = context;
    }

    /**
     * Chained like new
     * DownloadConfig(context).setSettingsProvider(provider).setNotificationClickHandler(handler);
     * each call overwrites the earlier value.
     */
    public DownloadConfig setNotificationManager(NotificationManager2 notificationManager) {
        this.notificationManager = notificationManager;
        return this;
    }

    public DownloadConfig setSettingsProvider(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
        return this;
    }

    public DownloadConfig setNotificationClickHandler(NotificationClickHandler handler) {
        this.notificationClickHandler = handler;
        return this;
    }

    public NotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public Context getContext() {
        return context;
    }

    public DownloadDao getDownloadDataCache() {
        return null;
    }

    public DownloadIdLookup getDownloadIdLookup() {
        return null;
    }

    /**
     * The returned type is ChunkCountCalculator, whatever the name says; it is always null here.
     */
    public ChunkCountCalculator getDownloadDbService() {
        return null;
    }

    public DownloadRequestFactory getDownloadRequestFactory() {
        return null;
    }

    /**
     * Like getBufferSize and getRetryCount, this is always 0 here.
     */
    public int getMaxConcurrentTasks() {
        return 0;
    }

    public DownloadHttpService getPrimaryHttpService() {
        return null;
    }

    public DownloadHeadHttpService getSecondaryConnectionFactory() {
        return null;
    }

    /**
     * Returns the NotificationManager2 given to setNotificationManager, or null when it was never
     * set.
     */
    public NotificationManager2 getDownloadSettings() {
        return notificationManager;
    }

    public ExecutorService getCpuExecutor() {
        return null;
    }

    public ExecutorService getDefaultExecutor() {
        return null;
    }

    public ExecutorService getMixExecutor() {
        return null;
    }

    public ExecutorService getSecondaryExecutor() {
        return null;
    }

    public ExecutorService getPrimaryExecutor() {
        return null;
    }

    public ExecutorService getDbExecutor() {
        return null;
    }

    public ExecutorService getChunkExecutor() {
        return null;
    }

    public ExecutorService getDispatcherExecutor() {
        return null;
    }

    public List<DownloadListener> getDownloadMonitors() {
        return downloadMonitors;
    }

    public DownloadProxy getDownloadProxy() {
        return null;
    }

    public int getBufferSize() {
        return 0;
    }

    public DownloadEventHandler getDownloadStatusTracker() {
        return null;
    }

    /**
     * Always false here, whatever state the service is in.
     */
    public boolean isServiceStarted() {
        return false;
    }

    public int getRetryCount() {
        return 0;
    }

    public SettingsProvider getDownloadSettingsProvider() {
        return settingsProvider;
    }

    public DnsResolver getDnsResolver() {
        return null;
    }

    /**
     * The one fixed getter that returns true, so auto boot stays on for every config built from
     * this class.
     */
    public boolean isAutoBootEnabled() {
        return true;
    }

    public MonitorListener getDownloadNotifyListener() {
        return null;
    }
}
