/*
 * Adapts a CompleteListener to the completion callback, forwarding every outcome (success, failure
 * or cancellation) through the given executor. The listener is read only inside the posted
 * runnable, under the lock that cancel() also takes, so a cancel() made between scheduling and
 * running still suppresses the call.
 */
package tasks.internal;

import tasks.core.CancelableCompleteListener;
import tasks.core.CompleteListener;
import tasks.core.Task;

import java.util.concurrent.Executor;

/** Wraps a {@link CompleteListener} so that it may be removed. */
public final class ContinuationListenerWrapper<TResult>
    implements CancelableCompleteListener<TResult> {
  private final Object lock = new Object();
  private CompleteListener<TResult> listener;
  Executor executor;

  ContinuationListenerWrapper(Executor executor, CompleteListener<TResult> listener) {
    this.listener = listener;
    this.executor = executor;
  }

  /** Stop waiting for task completion. */
  @Override
  public final void cancel() {
    synchronized (lock) {
      listener = null;
    }
  }

  @Override
  public final void onComplete(final Task<TResult> task) {
    executor.execute(
        new Runnable() {
          @Override
          public final void run() {
            synchronized (lock) {
              if (listener != null) {
                listener.onComplete(task);
              }
            }
          }
        });
  }
}
