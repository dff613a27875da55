package com.bytedance.sdk.openadsdk.l;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the ad SDK's internal worker pool (the ad SDK is not served): runs each task on a
 * pool of daemon threads, each thread named after its task while it runs it.
 */
public class e {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void a(final g task) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(task.name);
                task.run();
            }
        });
    }
}
