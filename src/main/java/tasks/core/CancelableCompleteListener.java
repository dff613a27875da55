package tasks.core;

/**
 * Interface used for callbacks when a {@link Task} has completed, which can also be canceled.
 */
public interface CancelableCompleteListener<TResult> {
    /**
     * Called when the {@link Task} completes.
     */
    void onComplete(Task<TResult> task);

    /**
     * Cancels this listener; what cancellation means is left to each implementation.
     */
    void cancel();
}
