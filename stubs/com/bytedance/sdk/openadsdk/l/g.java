package com.bytedance.sdk.openadsdk.l;

/**
 * Stand-in for a task of the ad SDK's internal worker pool (the ad SDK is not served): a
 * Runnable with a name, which e runs on its threads.
 */
public abstract class g implements Runnable {
    final String name;

    public g(String name) {
        this.name = name;
    }
}
