/*
 * Offers two shared dispatch targets: a single background thread that runs tasks one at a time in
 * submission order, and a handler that posts tasks to the main looper.
 */
package com.heytap.mcssdk.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        MAIN_HANDLER.post(task);
    }
}
