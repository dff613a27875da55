/*
 * Runs an Android Service that exposes the download cache across a bind. startServiceAndBind both
 * binds and starts it, onCreate hands the application context to DownloadComponentManager, onBind
 * returns the cache store itself when it can act as an IBinder, and onStartCommand can turn off
 * restart after the process is killed.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ss.android.socialbase.downloader.impls.DefaultDownloadCache;

public class SqlDownloadCacheService extends Service {

    private static final String TAG = SqlDownloadCacheService.class.getSimpleName();

    /**
     * A null context makes this a no-op; a null connection starts the service without binding. Any
     * failure, such as a start refused by the system, is logged and swallowed rather than thrown.
     */
    public static void startServiceAndBind(Context context, ServiceConnection serviceConnection) {
        if (context != null) {
            try {
                Intent intent = new Intent(context, SqlDownloadCacheService.class);
                if (serviceConnection != null) {
                    context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                // Starting as well as binding keeps the service alive after the connection
                // unbinds.
                context.startService(intent);
            } catch (Throwable e) {
                Log.w(TAG, "startServiceAndBind fail", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The sparse store is found either inside a DefaultDownloadCache or as the cache itself;
        // any other cache type leaves it null.
        DownloadDao downloadDao = DownloadComponentManager.getDownloadDataCache();
        ISparseCacheStore sparseCacheStore = null;
        if (downloadDao instanceof DefaultDownloadCache) {
            sparseCacheStore = ((DefaultDownloadCache) downloadDao).getDbCache();
        } else if (downloadDao instanceof ISparseCacheStore) {
            sparseCacheStore = (ISparseCacheStore) downloadDao;
        }
        if (sparseCacheStore instanceof IBinder) {
            return (IBinder) sparseCacheStore;
        }
        // A plain Binder still lets the bind succeed, so clients connect even when no store can
        // serve as a binder.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadComponentManager.initContext(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY stops the system recreating the service after a kill when auto-boot is
        // switched off.
        if (DownloadComponentManager.isNotAutoBootServiceSwitchOn()) {
            return START_NOT_STICKY;
        }
        return result;
    }
}
