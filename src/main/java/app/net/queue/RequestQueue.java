/*
 * Runs each added request on a small pool. The worker performs the request through Network, lets
 * the request parse the bytes, and posts the result to the main looper for deliver. The pool
 * exists only between start and stop, and the disk folder is prepared as the pool's first task.
 */
package app.net.queue;

import app.net.base.Network;
import app.net.error.NetworkException;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Performs queued requests on its own threads and answers each listener on the main thread.
 * Threads left idle end, so a queue that is no longer used holds none.
 */
public class RequestQueue {
    private static final int THREAD_POOL_SIZE = 4;

    private final DiskCache cache;
    private final Network network;
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private ThreadPoolExecutor executor;

    public RequestQueue(DiskCache cache, Network network) {
        this.cache = cache;
        this.network = network;
    }

    public synchronized void start() {
        // Starting again first shuts down any earlier pool, interrupting its running requests.
        stop();
        executor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "RequestQueue");
                        // Daemon threads do not keep the JVM from exiting.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets even the four core threads end after 30 idle seconds; a later add starts new ones.
        executor.allowCoreThreadTimeOut(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cache.initialize();
            }
        });
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            // After stop, start must run again before add can queue work.
            executor = null;
        }
    }

    /**
     * The queue must have been started.
     */
    public synchronized <T> ProbeRequest<T> add(final ProbeRequest<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(request);
            }
        });
        return request;
    }

    private <T> void dispatch(final ProbeRequest<T> request) {
        NetResponse<T> answer;
        try {
            // Network and parsing both run on the worker thread; only delivery moves to the main
            // thread.
            answer = request.parseResponse(network.performRequest(request));
        } catch (NetworkException e) {
            answer = NetResponse.error(e);
        } catch (Throwable t) {
            // e.g. an unknown method code: the listener still hears of it.
            ErrorReporter.report(t, "request failed: " + request.getUrl());
            answer = NetResponse.error(new NetworkException(t));
        }
        // Copied into a final local so the posted Runnable can capture it.
        final NetResponse<T> result = answer;
        delivery.post(new Runnable() {
            @Override
            public void run() {
                request.deliver(result);
            }
        });
    }
}
