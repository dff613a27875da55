package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Stand-in for the Xiaomi push SDK (not served): a pushed message and its content.
 */
public class MiPushMessage implements Serializable {

    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + "}";
    }
}
