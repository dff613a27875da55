package com.ss.android.downloadlib;

import android.os.Handler;
import android.os.HandlerThread;

/** The library's background worker: runs posted work off the main thread. */
class BitmapLoader {
    private static BitmapLoader instance;
    private final Handler handler;

    private BitmapLoader() {
        HandlerThread thread = new HandlerThread("ttdownloader-worker");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Drops the work still waiting. */
    void flush() {
        handler.removeCallbacksAndMessages(null);
    }
}
