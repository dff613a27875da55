package com.bytedance.embedapplog;

/**
 * Told the OAID once it is known.
 */
public interface OaidListener {

    void onResult(OaidResult result);

    class OaidResult {
        public final String id;

        public OaidResult(String id) {
            this.id = id;
        }
    }
}
