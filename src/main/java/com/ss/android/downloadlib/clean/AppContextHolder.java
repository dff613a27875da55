/*
 * Keeps the app context and the providers the host hands in as static fields, so any library class
 * reads them without holding a reference; DownloadNotifier, ModelManager, MarketHelper and
 * SpaceCleaner read the context, and DownloadOptionsProvider reads the settings. The host sets
 * them once at startup, and a getter returns null until its setter has run.
 */
package com.ss.android.downloadlib.clean;

import android.content.Context;

import org.json.JSONObject;

import download.callback.ConditionCheck;
import download.callback.DialogFactory;
import download.callback.DownloadFailureHandler;
import download.callback.HttpRequester;
import download.callback.JsonSource;
import download.callback.PermissionCallback;
import download.callback.PermissionChecker2;
import download.callback.TaskCallback;
import download.task.TaskInfo;

/**
 * The app context and the providers the host hands to the download library, through
 * DownloadConfigurator or the setters here. A provider the host did not hand in is null.
 */
public class AppContextHolder {
    /**
     * Holds the application context, never the Context passed in, so an Activity given to
     * setContext is not kept alive by this static field.
     */
    private static Context context;
    private static ConditionCheck conditionFlag;
    private static DialogFactory dialogFactory;
    private static TaskInfo taskInfo;
    private static HttpRequester httpRequester;
    private static TaskCallback taskCallback;
    private static PermissionCallback permissionCallback;
    private static JsonSource jsonSource;
    private static String name;
    private static PermissionChecker2 permissionChecker;
    private static DownloadFailureHandler itemClickHandler;
    private static CleanManager cleanManager;
    private static QuickAppInterceptor quickAppInterceptor;
    private static QuickAppListener quickAppListener;

    /** Cleans storage for downloads and shows the clean-space dialog. */
    public interface CleanManager {
        boolean canClean();

        void clean();

        void cleanQuietly();

        boolean showCleanSpaceDialog(int id, String url, boolean beforeDownload, long needSize);

        void setCurrentId(long id);

        long getCleanableSize();
    }

    /** Claims a replayed click once a quick app was opened. */
    public interface QuickAppInterceptor {
        boolean intercept();
    }

    public interface QuickAppListener {
        boolean isQuickAppInstalled();
    }

    /**
     * Must run before the notifier or model store is used, since DownloadNotifier calls methods on
     * the context without checking it for null.
     */
    public static void init(Context ctx) {
        setContext(ctx);
    }

    public static void setContext(Context ctx) {
        // A null argument is ignored and the earlier context stays, so a stray null call cannot
        // clear it.
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns the same field as getContext; the two are interchangeable.
     */
    public static Context getAppContext() {
        return context;
    }

    /** The settings JSON of the host's JsonSource; an empty object when it gave none. */
    public static JSONObject getSettings() {
        // With no JsonSource, or one that returns null, a new empty JSONObject comes back, so
        // callers can call optInt without a null check. Because that object is created fresh on
        // each call, anything written into it is lost.
        JSONObject json = jsonSource == null ? null : jsonSource.getExtraJson();
        return json == null ? new JSONObject() : json;
    }

    public static String getAppName() {
        return name;
    }

    public static void setName(String appName) {
        name = appName;
    }

    /**
     * Each setter replaces the earlier provider, and passing null clears it, so the matching
     * getter returns null afterwards.
     */
    public static void setConditionFlag(ConditionCheck check) {
        conditionFlag = check;
    }

    public static void setDialogFactory(DialogFactory factory) {
        dialogFactory = factory;
    }

    /**
     * Returns the DialogFactory given to setDialogFactory, or null when none was set.
     */
    public static DialogFactory getDialogManager() {
        return dialogFactory;
    }

    public static void setTaskInfo(TaskInfo info) {
        taskInfo = info;
    }

    public static void setHttpRequester(HttpRequester requester) {
        httpRequester = requester;
    }

    public static void setTaskCallback(TaskCallback callback) {
        taskCallback = callback;
    }

    public static void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    public static PermissionCallback getPermissionCallback() {
        return permissionCallback;
    }

    public static void setJsonSource(JsonSource source) {
        jsonSource = source;
    }

    /** Opens a URL for a notification click; true when it was opened. */
    public static void setPermissionChecker(PermissionChecker2 checker) {
        permissionChecker = checker;
    }

    public static PermissionChecker2 getPermissionChecker() {
        return permissionChecker;
    }

    /** Takes item clicks that no one-shot item listener took. */
    public static void setItemClickHandler(DownloadFailureHandler handler) {
        itemClickHandler = handler;
    }

    public static DownloadFailureHandler getItemClickHandler() {
        return itemClickHandler;
    }

    public static void setCleanManager(CleanManager manager) {
        cleanManager = manager;
    }

    public static CleanManager getCleanManager() {
        return cleanManager;
    }

    public static void setQuickAppInterceptor(QuickAppInterceptor interceptor) {
        quickAppInterceptor = interceptor;
    }

    public static QuickAppInterceptor getQuickAppInterceptor() {
        return quickAppInterceptor;
    }

    public static void setQuickAppListener(QuickAppListener listener) {
        quickAppListener = listener;
    }

    public static QuickAppListener getQuickAppListener() {
        return quickAppListener;
    }
}
