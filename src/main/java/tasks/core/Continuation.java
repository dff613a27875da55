package tasks.core;

/**
 * Maps a finished task to a value; continueWithTask uses it with a Task result type.
 */
public interface Continuation<TResult, TContinuationResult> {
    /**
     * Invokes the continuation, passing the {@code Task} as an argument.
     *
     * @param task The {@link Task} this continuation follows.
     * @return The result of the continuation.
     * @throws Exception If exception of some kind occurred.
     */
    TContinuationResult then(Task<TResult> task) throws Exception;
}
