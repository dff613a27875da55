package com.ss.android.downloadlib.util;

import android.os.AsyncTask;

/** Runs tasks on the shared thread pool rather than one after another. */
public class AsyncTaskUtils {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
