package tasks.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tasks.internal.TaskHelper;
import tasks.internal.TaskImpl;

public class Tasks {
    /**
     * Only the callAsync variants go through this instance; the other helpers are static.
     */
    private static TaskHelper helper = new TaskHelper();
    /**
     * Creates a {@link Task} completed successfully with the given result.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return TaskHelper.forResult(result);
    }

    /**
     * Creates a {@link Task} failed with the given exception.
     */
    public static <TResult> Task<TResult> forException(Exception exception) {
        // The task is failed through a completion source, so it is already complete when returned.
        TaskCompletionSource<TResult> tcs = new TaskCompletionSource<TResult>();
        tcs.setException(exception);
        return tcs.getTask();
    }

    /**
     * Wait for all task executions to finish, collecting all tasks.
     *
     * @param tasks to collect data from
     * @return the task which contains the given tasks, which you can ask for success or failure
     */
    public static Task<List<Task<?>>> whenAll(Task<?>... tasks) {
        // Arrays.asList wraps the varargs array as a fixed-size list without copying it.
        return TaskHelper.whenAll(Arrays.asList(tasks));
    }

    /**
     * Wait for all task executions to finish, collecting all tasks.
     *
     * @param tasks to collect data from
     * @return the task which contains the given tasks, which you can ask for success or failure
     */
    public static Task<List<Task<?>>> whenAll(Collection<? extends Task<?>> tasks) {
        return TaskHelper.whenAll(tasks);
    }

    /**
     * Helper method to wait for all tasks to complete, independent of the task outcome itself.
     *
     * @param tasks the tasks to wait for.
     * @return a task which wait for all other tasks to complete.
     * @see #whenAll(Task[])
     */
    public static Task<Void> whenAllComplete(Task<?>... tasks) {
        return TaskHelper.whenAllComplete(Arrays.asList(tasks));
    }

    /**
     * Helper method to wait for all tasks to complete, independent of the task outcome itself.
     *
     * @param tasks the tasks to wait for.
     * @return a task which wait for all other tasks to complete.
     * @see #whenAll(Collection)
     */
    public static Task<Void> whenAllComplete(Collection<? extends Task<?>> tasks) {
        return TaskHelper.whenAllComplete(tasks);
    }

    /**
     * Wait for the task execution to finish and return its result.
     * <p>
     * <strong>Note that this method must not be called on the UI thread.</strong>
     *
     * @param task the task to wait for
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        // The thread check comes first, so it applies even when the task is already complete.
        TaskHelper.assertNotMainThread("await must not be called on the UI thread");

        // Fast path: a finished task needs no listeners or latch.
        if (task.isComplete()) {
            return TaskHelper.getResult(task);
        }
        TaskHelper.Waiter<TResult> waiter = new TaskHelper.Waiter<TResult>();
        // Waiter is passed as the success, failure and cancel listener, so any outcome can
        // release its latch.
        task.addOnSuccessListener(waiter).addOnFailureListener(waiter).addOnCanceledListener(waiter);
        // Blocks with no time limit; an interrupt surfaces as InterruptedException to the caller.
        waiter.latch.await();
        return TaskHelper.getResult(task);
    }

    /**
     * Wait for the task execution to finish within the given time and return its result.
     *
     * <p>
     * <strong>Note that this method must not be called on the UI thread.</strong>
     *
     * @param task the task to wait for
     */
    public static <TResult> TResult await(Task<TResult> task, long time, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        TaskHelper.assertNotMainThread("await must not be called on the UI thread");
        if (!task.isComplete()) {
            TaskHelper.Waiter<TResult> waiter = new TaskHelper.Waiter<TResult>();
            task.addOnSuccessListener(waiter).addOnFailureListener(waiter).addOnCanceledListener(waiter);
            // A false return means the time ran out before any listener fired.
            if (!waiter.latch.await(time, unit)) {
                throw new TimeoutException("Timed out waiting for Task");
            }
        }
        // Reached when the task was complete on entry or finished within the time limit.
        return TaskHelper.getResult(task);
    }

    /**
     * Wait for all task executions to finish, collecting all task results.
     *
     * @param tasks to collect data from
     * @return the task which contains the results of all tasks
     */
    public static <TResult> Task<List<TResult>> whenAllResult(Task<?>... tasks) {
        return TaskHelper.whenAllResult(Arrays.asList(tasks));
    }

    /**
     * Wait for all task executions to finish, collecting all task results.
     *
     * @param tasks to collect data from
     * @return the task which contains the results of all tasks
     */
    public static <TResult> Task<List<TResult>> whenAllResult(Collection<? extends Task<TResult>> tasks) {
        return TaskHelper.whenAllResult(tasks);
    }

    /**
     * Executes the callable asynchronously on the shared executor service.
     *
     * @param callable task to run
     */
    public static <TResult> Task<TResult> callAsync(Callable<TResult> callable) {
        // Runs on the shared background service created once in TaskExecutors.
        return helper.callAsync(TaskExecutors.getExecutorService(), callable);
    }

    /**
     * Executes the callable directly on the calling thread.
     *
     * @param callable task to run
     */
    public static <TResult> Task<TResult> callImmediate(Callable<TResult> callable) {
        // The immediate executor runs the callable inside execute, on the calling thread.
        return helper.callAsync(TaskExecutors.getImmediateExecutor(), callable);
    }

    /**
     * Executes the callable on the given executor.
     *
     * @param executor the executor to run the callable on
     * @param callable task to run
     */
    public static <TResult> Task<TResult> callAsync(Executor executor, Callable<TResult> callable) {
        return helper.callAsync(executor, callable);
    }

    /**
     * Create a new task, which is already in CANCELED state.
     *
     * @return a task instance which is currently canceled.
     */
    public static <TResult> Task<TResult> canceled() {
        // Built on TaskImpl directly because TaskCompletionSource offers no way to cancel.
        TaskImpl<TResult> task = new TaskImpl<TResult>();
        task.trySetCanceled();
        return task;
    }

}
