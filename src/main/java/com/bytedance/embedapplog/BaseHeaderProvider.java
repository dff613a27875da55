package com.bytedance.embedapplog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One source of header fields. HeaderManager runs load until it returns true, then skips the
 * item unless it reloads every time or a non-main process must sync it. An optional item that is
 * not ready does not hold the header back.
 */
abstract class BaseHeaderProvider {
    boolean ready;
    final boolean optional;
    final boolean reloadEveryTime;
    boolean syncFromSub;

    BaseHeaderProvider(boolean optional, boolean reloadEveryTime) {
        this.optional = optional;
        this.reloadEveryTime = reloadEveryTime;
    }

    /**
     * Writes this item's fields into the header and tells whether they are complete.
     */
    protected abstract boolean load(JSONObject header) throws JSONException;
}
