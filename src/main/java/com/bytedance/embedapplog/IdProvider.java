/*
 * Contract for an ID source: a device support check, then fetching the ID and its tracking-limited
 * flag.
 */
package com.bytedance.embedapplog;

import android.content.Context;

public interface IdProvider {

    boolean isSupported(Context context);

    IdResult fetchId(Context context);

    class IdResult {
        public String id;

        boolean trackingLimited;
    }
}
