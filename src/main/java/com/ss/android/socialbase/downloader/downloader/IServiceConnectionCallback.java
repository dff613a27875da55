/*
 * Receives the service binder once ready and a disconnection notice.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.os.IBinder;

public interface IServiceConnectionCallback {

    void onBinderReady(IBinder binder);

    void onDisconnected();
}
