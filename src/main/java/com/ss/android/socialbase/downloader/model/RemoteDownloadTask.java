/*
 * Reads a download task across processes: its info, each pluggable part, and its listeners and
 * interceptors by type and index. Every getter is a binder call and may throw RemoteException.
 * Stub registers itself under the interface descriptor and is its own binder, so a caller in the
 * same process gets the object back directly.
 */
package com.ss.android.socialbase.downloader.model;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import downloader.aidl.depend.ChunkCountCalculator;
import downloader.aidl.depend.NotificationClickCallback;
import downloader.aidl.depend.RetryDelayCalculator;
import downloader.core.base.engine.impl.depend.RemoteActionScheduler;
import downloader.core.base.engine.impl.depend.RemoteDownloadListener;
import downloader.core.base.engine.impl.depend.RemoteErrorHandler;
import downloader.core.base.engine.impl.depend.RemoteInterceptor;
import downloader.core.base.engine.impl.depend.RemoteJsonConfig;
import downloader.core.base.engine.impl.depend.RemoteNotifier;
import downloader.core.base.engine.impl.depend.RemoteReadyChecker;
import downloader.core.base.engine.impl.depend.RemoteStringListProvider;
import downloader.core.base.engine.impl.depend.RemoteUriResolver;

/**
 * The cross-process form of a DownloadTask: its info and each of its parts. Listener types travel
 * as ListenerType ordinals. Within one process the binder is the implementation itself.
 */
public interface RemoteDownloadTask extends IInterface {
    DownloadInfo getDownloadInfo() throws RemoteException;

    ChunkCountCalculator getChunkCountCalculator() throws RemoteException;

    RemoteNotifier getNotifier() throws RemoteException;

    NotificationClickCallback getNotificationClickCallback() throws RemoteException;

    RemoteReadyChecker getReadyChecker() throws RemoteException;

    RemoteErrorHandler getErrorHandler() throws RemoteException;

    RemoteStringListProvider getStringListProvider() throws RemoteException;

    RetryDelayCalculator getRetryDelayCalculator() throws RemoteException;

    RemoteActionScheduler getActionScheduler() throws RemoteException;

    RemoteJsonConfig getJsonConfig() throws RemoteException;

    RemoteUriResolver getUriResolver() throws RemoteException;

    /**
     * Gives the number of interceptors, which bounds the index getInterceptor takes.
     */
    int getInterceptorCount() throws RemoteException;

    /**
     * Gives the number of listeners of one type, which bounds the index getListener takes for that
     * type.
     */
    int getListenerCount(int listenerType) throws RemoteException;

    /**
     * Takes only the type, with no index, unlike getListener.
     */
    RemoteDownloadListener getTaskListener(int listenerType) throws RemoteException;

    RemoteInterceptor getInterceptor(int index) throws RemoteException;

    RemoteDownloadListener getListener(int listenerType, int index) throws RemoteException;

    abstract class Stub extends Binder implements RemoteDownloadTask {
        public Stub() {
            // Registering under this descriptor is what lets queryLocalInterface find this object
            // in its own process; proxies in other processes must use the same string.
            attachInterface(this, "com.ss.android.socialbase.downloader.model.RemoteDownloadTask");
        }

        @Override
        public IBinder asBinder() {
            // The stub is the binder itself, so no proxy is made.
            return this;
        }
    }
}
