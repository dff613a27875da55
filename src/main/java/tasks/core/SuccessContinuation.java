package tasks.core;

/**
 * Receives the prior task's result rather than the task, and returns the next Task to chain.
 */
public interface SuccessContinuation<TResult, TContinuationResult> {
    /**
     * Apply a success result to this continuation.
     *
     * @param result The result of the prior {@link Task}.
     * @return The new {@link Task}.
     * @throws Exception If an error occurs.
     */
    Task<TContinuationResult> then(TResult result) throws Exception;
}
