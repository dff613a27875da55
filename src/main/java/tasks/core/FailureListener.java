package tasks.core;

/**
 * 失败回调，当任务失败时被调用。
 */
public interface FailureListener {
    /**
     * 当任务失败时回调。
     *
     * @param e 异常。
     */
    void onFailure(Exception e);
}
