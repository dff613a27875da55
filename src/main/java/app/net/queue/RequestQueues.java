/*
 * Builds and starts request queues: a given HttpStack, or a new OkHttpStack when none is passed,
 * is wrapped in a BasicNetwork and paired with a DiskCache in the reqQueue folder under
 * EvdaDorConfig's cache directory.
 */
package app.net.queue;

import evdador.tnc.core.EvdaDorConfig;
import app.net.base.HttpStack;
import app.net.base.Network;

import android.content.Context;

import java.io.File;

/**
 * 请求队列工厂
 */

public class RequestQueues {
    public static RequestQueue createQueue(Context context){
        return createQueueWithStack(context,null);
    }

    public static RequestQueue createQueueWithStack(Context context, HttpStack httpStack){
        if (httpStack == null){
            httpStack = new OkHttpStack();
        }
        Network network = new BasicNetwork(httpStack);
        return  startQueue(context,network);
    }

    private static RequestQueue startQueue(Context context,Network network){
        File file = new File(EvdaDorConfig.getCacheDirectory(context), "reqQueue");
        // Each call creates and starts a new queue with its own network, and every queue uses the
        // same cache folder.
        RequestQueue queue = new RequestQueue(new DiskCache(file),network);
        queue.start();
        return queue;
    }
}
