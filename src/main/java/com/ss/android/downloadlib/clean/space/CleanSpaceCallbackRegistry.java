/*
 * Maps a download URL to its clean-space callback in a process-wide ConcurrentHashMap, adding and
 * removing entries by URL.
 */
package com.ss.android.downloadlib.clean.space;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The clean-space callbacks by download URL. */
public class CleanSpaceCallbackRegistry {
    private static final CleanSpaceCallbackRegistry INSTANCE = new CleanSpaceCallbackRegistry();
    private final Map<String, CleanSpaceCallback> callbacks = new ConcurrentHashMap<>();

    public static CleanSpaceCallbackRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String url, CleanSpaceCallback callback) {
        // ConcurrentHashMap rejects null keys and values, so a null is ignored; registering the
        // same URL again replaces the earlier callback.
        if (url != null && callback != null) {
            callbacks.put(url, callback);
        }
    }

    public void unregister(String url) {
        if (url != null) {
            callbacks.remove(url);
        }
    }
}
