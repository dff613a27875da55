package tasks.core;

/**
 * Completes once and then runs registered runnables; CompletionState hands out its state as one.
 */
public abstract class Subscription {
    /**
     * Returns whether this has been completed.
     *
     * @return true if completed
     */
    public abstract boolean isDone();

    /**
     * Registers a runnable to be run on completion.
     *
     * @param listener the runnable to register
     * @return a {@link Subscription}
     */
    public abstract Subscription addListener(Runnable listener);
}
