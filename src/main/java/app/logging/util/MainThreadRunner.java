/*
 * Posts runnables onto the main looper through one shared static Handler.
 */
package app.logging.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程中执行指定的 Runnable
 */
public class MainThreadRunner {

    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        // A null runnable is ignored instead of posted.
        if (runnable == null) {
            return;
        }

        handler.post(runnable);
    }
}
