package tasks.core;

import android.app.Activity;

import java.util.concurrent.Executor;

/**
 * 异步任务描述类。
 *
 * @param <TResult> 异步任务处理结果类型。
 */
public abstract class Task<TResult> {

    /**
     * 判断任务的执行结果是否可用。
     *
     * @return 如果结果不可用则返回false否则返回true
     */
    public abstract boolean isComplete();

    /**
     * 判断任务是否已被取消。
     *
     * @return 如果已取消则返回true，否则返回false。
     */
    public abstract boolean isCanceled();

    /**
     * 判断任务是否成功。
     *
     * @return 如果失败或未完成会返回false，否则返回true。
     */
    public abstract boolean isSuccessful();

    /**
     * 获取任务结果。
     *
     * @return 返回的数据
     */
    public abstract TResult getResult();

    /**
     * 获取任务结果，任务以指定类型的异常结束时抛出该异常。
     *
     * @param exceptionType The exception type declared by the caller type
     * @param <E>           the exception type
     * @return 返回的数据
     * @throws E            if the task ended in an exception of this type
     */
    public abstract <E extends Throwable> TResult getResult(Class<E> exceptionType) throws E;

    /**
     * 获取任务抛出的异常实例。
     *
     * @return 抛出的异常。
     */
    public abstract Exception getException();

    /**
     * 增加一个任务完成回调。默认实现不支持该操作。
     *
     * @param listener 完成时回调。
     * @return 任务。
     */
    public Task<TResult> addOnCompleteListener(CompleteListener<TResult> listener) {
        // Completion listeners are optional for subclasses, unlike the abstract success and
        // failure methods. A subclass that skips this override fails when the listener is
        // registered, not when the task completes.
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    /**
     * 增加一个在指定执行器上运行的任务完成回调。默认实现不支持该操作。
     *
     * @param executor 用于回调的执行器。
     * @param listener 任务完成回调。
     * @return 任务。
     */
    public Task<TResult> addOnCompleteListener(Executor executor, CompleteListener<TResult> listener) {
        // The executor overload is a separate override point. Overriding only the one-argument
        // form still leaves this call throwing.
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    /**
     * 增加一个与应用界面关联的任务完成回调。默认实现不支持该操作。
     *
     * @param activity 关联的应用界面。
     * @param listener 用于回调的对应任务监听器。
     * @return 任务。
     */
    public Task<TResult> addOnCompleteListener(Activity activity, CompleteListener<TResult> listener) {
        // Activity-bound registration also throws unless overridden. It does not fall back to the
        // executor or plain overloads.
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    /**
     * 设置一个回调，当任务失败时回调。
     *
     * @param listener 异常回调。
     * @return 任务。
     */
    public abstract Task<TResult> addOnFailureListener(FailureListener listener);

    /**
     * 设置一个回调，当任务失败时回调。
     *
     * @param executor 运行该回调的执行器。
     * @param listener 异常回调。
     * @return 任务。
     */
    public abstract Task<TResult> addOnFailureListener(Executor executor, FailureListener listener);

    /**
     * 设置一个与应用界面关联的回调，当任务失败时回调。
     *
     * @param activity 关联的应用界面。
     * @param listener 异常回调。
     * @return 任务。
     */
    public abstract Task<TResult> addOnFailureListener(Activity activity, FailureListener listener);

    /**
     * 设置一个回调，当任务成功时回调。
     *
     * @param listener 成功回调。
     * @return 任务。
     */
    public abstract Task<TResult> addOnSuccessListener(SuccessListener<TResult> listener);

    /**
     * 设置一个回调，当任务成功时回调。
     *
     * @param executor 运行该回调的执行器。
     * @param listener 成功回调。
     * @return 任务。
     */
    public abstract Task<TResult> addOnSuccessListener(Executor executor, SuccessListener<TResult> listener);

    /**
     * 设置一个与应用界面关联的回调，当任务成功时回调。
     *
     * @param activity 关联的应用界面。
     * @param listener 成功回调。
     * @return 任务。
     */
    public abstract Task<TResult> addOnSuccessListener(Activity activity, SuccessListener<TResult> listener);


    /**
     * Adds a callback that is called if the task is canceled. Not implemented by default.
     *
     * @param listener A {@link CanceledListener} that is called when a task is canceled.
     * @return the task.
     */
    public Task<TResult> addOnCanceledListener(CanceledListener listener) {
        // Cancellation callbacks are optional for subclasses. Calling this on one without support
        // throws immediately instead of never firing.
        throw new UnsupportedOperationException("addOnCanceledListener is not implemented.");
    }

    /**
     * Adds a callback that is called on the given executor if the task is canceled. Not implemented by default.
     *
     * @param executor The executor to run the callback on.
     * @param listener A {@link CanceledListener} that is called when a task is canceled.
     * @return the task.
     */
    public Task<TResult> addOnCanceledListener(Executor executor, CanceledListener listener) {
        // Each overload must be overridden separately; this one does not delegate to the
        // single-argument form.
        throw new UnsupportedOperationException("addOnCanceledListener is not implemented.");
    }

    /**
     * Adds a callback bound to the given {@link Activity} that is called if the task is canceled.
     * Not implemented by default.
     *
     * @param activity The activity the callback is bound to.
     * @param listener A {@link CanceledListener} that is called when a task is canceled.
     * @return the task.
     */
    public Task<TResult> addOnCanceledListener(Activity activity, CanceledListener listener) {
        // Throws unless overridden, even if the other cancellation overloads are implemented.
        throw new UnsupportedOperationException("addOnCanceledListener is not implemented.");
    }

    /**
     * Continues with the {@link Continuation}, which returns a further {@link Task}. Not implemented by default.
     *
     * @param continuation The continuation callback.
     * @param <TContinuationResult> result type of the continuation task
     * @return The new {@link Task}.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(Continuation<TResult, Task<TContinuationResult>> continuation) {
        // Chaining is optional for subclasses. Code that calls continueWithTask on an arbitrary
        // Task must be ready for UnsupportedOperationException.
        throw new UnsupportedOperationException("continueWithTask is not implemented");
    }

    /**
     * Continues with the {@link Continuation} on an {@link Executor}, which returns a further {@link Task}.
     * Not implemented by default.
     *
     * @param executor     Executor to use for running the callback.
     * @param continuation The continuation callback.
     * @param <TContinuationResult> result type of the continuation task
     * @return The new {@link Task}.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
        // Does not fall back to the executor-free overload; each continuation overload is its own
        // override point.
        throw new UnsupportedOperationException("continueWithTask is not implemented");
    }

    /**
     * Continues with the {@link SuccessContinuation} on success of this {@link Task}. Not implemented by default.
     *
     * @param successContinuation The continuation called on a successful completion of the prior {@link Task}
     * @param <TContinuationResult> result type of the continuation task
     * @return the new Task, that is returned.
     */
    public <TContinuationResult> Task<TContinuationResult> onSuccessTask(SuccessContinuation<TResult, TContinuationResult> successContinuation) {
        // Success chaining throws here. The SuccessContinuation is never invoked unless a subclass
        // overrides this.
        throw new UnsupportedOperationException("onSuccessTask is not implemented");
    }

    /**
     * Continues with the {@link SuccessContinuation} on an {@link Executor} on success of this {@link Task}.
     * Not implemented by default.
     *
     * @param executor The executor to run the callback inside.
     * @param successContinuation The continuation called on a successful completion of the prior {@link Task}
     * @param <TContinuationResult> result type of the continuation task
     * @return the new Task, that is returned.
     */
    public <TContinuationResult> Task<TContinuationResult> onSuccessTask(Executor executor, SuccessContinuation<TResult, TContinuationResult> successContinuation) {
        // Throws unless overridden, whether or not the one-argument onSuccessTask is implemented.
        throw new UnsupportedOperationException("onSuccessTask is not implemented");
    }

    /**
     * Continues with the {@link Continuation}, which returns a value. Not implemented by default.
     *
     * @param continuation The continuation callback.
     * @param <TContinuationResult> result type of the continuation
     * @return The new {@link Task}.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        // Value continuations throw by default. Tasks.await still works on any Task because the
        // success and failure registration methods it uses are abstract.
        throw new UnsupportedOperationException("continueWith is not implemented");
    }

    /**
     * Continues with the {@link Continuation} on an {@link Executor}, which returns a value. Not implemented by default.
     *
     * @param executor     Executor to use for running the callback.
     * @param continuation The continuation callback.
     * @param <TContinuationResult> result type of the continuation
     * @return The new {@link Task}.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        // Throws unless overridden; overriding continueWith(Continuation) alone leaves this
        // overload unsupported.
        throw new UnsupportedOperationException("continueWith is not implemented");
    }
}
