/*
 * Queues runnables until the complete flag is set: addListener, under lock, either runs the
 * runnable at once on the calling thread or appends it to pendingRunnables. isDone reads the flag
 * without locking.
 */
package tasks.internal;

import tasks.core.Subscription;

import java.util.ArrayList;
import java.util.List;

/** Keeps track of callbacks that need to run. */
public final class PendingCallbacks extends Subscription {
  public final List<Runnable> pendingRunnables = new ArrayList<>();
  public final Object lock = new Object();

  public boolean complete = false;

  @Override
  public final boolean isDone() {
    return complete;
  }

  @Override
  public final Subscription addListener(Runnable listener) {
    synchronized (lock) {
      if (complete) {
        listener.run();
      } else {
        pendingRunnables.add(listener);
      }
    }
    return this;
  }
}
