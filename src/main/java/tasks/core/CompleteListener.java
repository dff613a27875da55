package tasks.core;

/**
 * 任务完成回调。
 *
 * @param <TResult> 结果的数据类型。
 */
public interface CompleteListener<TResult> {
    /**
     * 当任务完成时回调。
     */
    void onComplete(Task<TResult> task);
}
