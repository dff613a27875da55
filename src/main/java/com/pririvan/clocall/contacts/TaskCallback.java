package com.pririvan.clocall.contacts;

/**
 * Hears, on the main thread, how a BaseTask ended.
 */
public interface TaskCallback {
    void onTaskResult(BaseTask<?, ?> task, boolean success);
}
