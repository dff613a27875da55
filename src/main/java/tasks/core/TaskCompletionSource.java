package tasks.core;

import tasks.internal.TaskImpl;

/**
 * Provides access to the underlying {@link Task} object.
 *
 * @param <TResult> Result of the completion source, represents the anticipated type.
 */
public class TaskCompletionSource<TResult> {
    /**
     * One task per source; getTask always returns this same instance.
     */
    private final TaskImpl<TResult> source = new TaskImpl<TResult>();

    public TaskCompletionSource() {

    }

    /**
     * Creates a new instance whose task is canceled when the given subscription completes.
     *
     * @param parent The subscription that cancels the task.
     */
    public TaskCompletionSource(Subscription parent) {
        // Registering in the constructor ties the task to parent for the whole life of this
        // source. A null parent throws NullPointerException here.
        parent.addListener(new Runnable() {
            @Override
            public void run() {
                // Runs on whichever thread completes parent.
                source.trySetCanceled();
            }
        });
    }

    /**
     * Gets the underlying {@link Task} object.
     *
     * @return The underlying {@link Task}.
     */
    public Task<TResult> getTask() {
        return source;
    }

    /**
     * Sets the Exception with the async task.
     *
     * @param exception exception to set as the reason for the task completion.
     */
    public void setException(Exception exception) {
        source.setException(exception);
    }

    /**
     * Sets the result of the async task.
     *
     * @param result result to set for the task.
     */
    public void setResult(TResult result) {
        source.setResult(result);
    }
}
