/*
 * Marks a shared PendingCallbacks state complete once, running its queued runnables on the
 * caller's thread; getState exposes that state as a Subscription.
 */
package tasks.core;

import tasks.internal.PendingCallbacks;

public class CompletionState{
    private PendingCallbacks state = new PendingCallbacks();

    public void complete() {
        if (state.complete){
            return;
        }
        synchronized (state.lock) {
            // Rechecked under the lock so concurrent callers run the runnables only once.
            if (state.complete) {
                return;
            }
            state.complete = true;
            for (Runnable r : state.pendingRunnables) {
                r.run(); // running on caller's thread
            }
        }
    }

    public Subscription getState() {
        return state;
    }
}
