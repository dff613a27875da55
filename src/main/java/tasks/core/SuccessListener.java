package tasks.core;

/**
 * 任务成功回调。
 *
 * @param <TResult> 结果数据类型。
 */
public interface SuccessListener<TResult> {
    /**
     * 当任务成功时回调。
     *
     * @param result 结果（成功返回的数据）。
     */
    void onSuccess(TResult result);
}
