package com.pririvan.clocall.contacts;

import android.os.Handler;
import android.os.Looper;

import com.pririvan.clocall.util.Logger;

/**
 * Work for a background thread that works from a P and makes an R. A null R or a thrown exception
 * counts as failure; the callback hears of the end on the main thread.
 */
public abstract class BaseTask<P, R> implements Runnable {
    private final P params;
    private final TaskCallback callback;

    protected BaseTask(P params, TaskCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    protected abstract R doInBackground(P params) throws Exception;

    @Override
    public void run() {
        R result = null;
        try {
            result = doInBackground(params);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName() + " failed", e);
        }
        final boolean success = result != null;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onTaskResult(this, success));
        }
    }
}
