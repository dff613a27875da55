/*
 * Keeps a registry of notification handlers keyed by task id behind one lock. cancel removes the
 * handler and the system notification of the same id.
 */
package com.ss.android.socialbase.downloader.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

/** Keeps the shown download notifications by task id and removes them. */
public class DownloadNotificationManager {
    private static final DownloadNotificationManager INSTANCE = new DownloadNotificationManager();
    /**
     * Every access locks this array, since callers may use it from different threads.
     */
    private final SparseArray<NotificationHandler> handlers = new SparseArray<>();

    public static DownloadNotificationManager getInstance() {
        return INSTANCE;
    }

    public NotificationHandler get(int id) {
        synchronized (handlers) {
            return handlers.get(id);
        }
    }

    public void add(NotificationHandler handler) {
        if (handler != null) {
            synchronized (handlers) {
                // A handler with an id already present replaces the old one.
                handlers.put(handler.getId(), handler);
            }
        }
    }

    public void cancel(int id) {
        synchronized (handlers) {
            // The handler is removed under the lock, but the system cancel runs outside it;
            // without a context or a NotificationManager, only the handler is removed.
            handlers.remove(id);
        }
        Context context = DownloadComponentManager.getAppContext();
        if (context != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
        }
    }
}
