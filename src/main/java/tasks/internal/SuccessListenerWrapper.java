/*
 * Adapts a success listener to the complete-listener interface. onComplete forwards only
 * successful results on the given executor, and cancel clears the listener, so a delivery that
 * runs after it does nothing.
 */
package tasks.internal;

import tasks.core.CancelableCompleteListener;
import tasks.core.SuccessListener;
import tasks.core.Task;

import java.util.concurrent.Executor;

/** Wraps a {@link SuccessListener} so that it may be removed. */
public final class SuccessListenerWrapper<TResult>
    implements CancelableCompleteListener<TResult> {
  private final Object lock = new Object();
  private SuccessListener<TResult> listener;
  private Executor executor;

  SuccessListenerWrapper(Executor executor, SuccessListener<TResult> listener) {
    this.listener = listener;
    this.executor = executor;
  }

  @Override
  public final void cancel() {
    synchronized (lock) {
      listener = null;
    }
  }

  @Override
  public final void onComplete(final Task<TResult> task) {
    // Only a success is forwarded. Failure and cancellation are dropped.
    if (!task.isSuccessful()) {
      return;
    }

    executor.execute(
        new Runnable() {
          @Override
          public final void run() {
            // Checking under the lock that cancel also takes means that once cancel has returned,
            // no later run reaches the listener.
            synchronized (lock) {
              if (listener != null) {
                listener.onSuccess(task.getResult());
              }
            }
          }
        });
  }
}
