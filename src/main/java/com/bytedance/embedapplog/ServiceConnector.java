/*
 * execute blocks the calling thread on a one-shot latch until onServiceConnected delivers the
 * binder on the thread that receives service callbacks. The volatile binder field carries the
 * IBinder across those threads. The latch can't be reset, so a second execute on the same instance
 * does not wait for a new connection.
 */
package com.bytedance.embedapplog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds a vendor's service, waits for it on the calling (worker) thread, reads one id from it
 * through the converter and unbinds. The id is null when the service can't be bound, does not
 * connect in time or fails.
 */
final class ServiceConnector<RESULT, SERVICE> implements ServiceConnection {
    /**
     * Milliseconds that execute waits for onServiceConnected before it returns null.
     */
    private static final long CONNECT_TIMEOUT = 3000;

    interface BinderConverter<SERVICE, RESULT> {
        SERVICE asInterface(IBinder binder);

        RESULT getId(SERVICE service) throws RemoteException;
    }

    private final Context context;
    private final Intent intent;
    private final BinderConverter<SERVICE, RESULT> converter;
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IBinder binder;

    ServiceConnector(Context context, Intent intent, BinderConverter<SERVICE, RESULT> converter) {
        this.context = context;
        this.intent = intent;
        this.converter = converter;
    }

    RESULT execute() {
        boolean bound = false;
        try {
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // The null check covers onServiceDisconnected running before this read, because it
            // sets the binder back to null.
            if (bound && connected.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS) && binder != null) {
                return converter.getId(converter.asInterface(binder));
            }
        } catch (Throwable e) {
            TeaLog.warn("service id, " + intent, e);
        } finally {
            // Unbinds only after a bind that succeeded, since unbindService on a connection that
            // was never bound throws IllegalArgumentException.
            if (bound) {
                try {
                    context.unbindService(this);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }
}
