/*
 * Resets the downloader's static state by reflection so that each test begins as a new process
 * would, and can start the engine again. restart calls reset, initializes DownloadServiceHolder
 * with a config, and then calls DownloadComponentManager.isEmpty(). reset sets named static fields
 * of several classes to null or false, refreshes DownloadSettings and empties the pending-task
 * list.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import app.download.sqlite.DbHelper;
import app.download.sqlite.SqlDownloadCache;

import com.ss.android.socialbase.downloader.impls.DownloadStoreFactory;

import java.lang.reflect.Field;

import sdk.download.core.common.base.setting.DownloadSettings;

/** Test helper: drops the downloader's process-wide state, as a new process would start. */
public final class EngineState {
    private EngineState() {
    }

    public static void restart(Context context) throws Exception {
        restart(new DownloadConfig(context));
    }

    public static void restart(DownloadConfig config) throws Exception {
        // Reset has to run before initialize; run afterwards, it would null the fields that
        // initialize had just set.
        reset();
        DownloadServiceHolder.initialize(config);
        DownloadComponentManager.isEmpty();
    }

    /** Drops the state without starting the downloader again. */
    public static void reset() throws Exception {
        // Each name must match a static field declared on DownloadComponentManager itself, because
        // getDeclaredField throws NoSuchFieldException otherwise and a renamed field makes the
        // setup fail.
        for (String name : new String[]{"appContext", "downloadDataCache", "downloadService", "downloadNetworkHelper",
                "downloadFileHelper", "downloadSettingsProvider"}) {
            set(DownloadComponentManager.class, name, null);
        }
        set(DownloadComponentManager.class, "componentInitialized", false);
        set(DownloadComponentManager.class, "receiverRegistered", false);
        set(DownloadStoreFactory.class, "localStore", null);
        set(SqlDownloadCache.class, "database", null);
        set(DbHelper.class, "instance", null);
        DownloadSettings.refresh();
        // Multi-process mode off, without its proxy or the settings it handed on.
        set(DownloadComponentManager.class, "serviceStarted", false);
        set(DownloadComponentManager.class, "downloadFileHelper", null);
        set(DownloadStoreFactory.class, "independentStore", null);
        // The list returned by the manager is emptied in place rather than swapped for a new one.
        DownloadComponentManager.getDownloadPendingTasks().clear();
    }

    /**
     * Writes a static field regardless of its access modifier. The null target in field.set only
     * works for static fields, and a primitive field takes the boxed value, such as false for a
     * boolean.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
