/*
 * Callback with a single method, called when a task is canceled.
 */
package tasks.core;

public interface CanceledListener {
    /**
     * 当任务被取消时会调用此回调。
     */
    void onCanceled();
}
