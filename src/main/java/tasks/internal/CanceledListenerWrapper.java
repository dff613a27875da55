/*
 * Adapts a CanceledListener to the task completion callback: onComplete ignores any task that did
 * not end canceled, and otherwise hands the call to the executor. cancel() clears the listener
 * under the same lock the posted runnable takes, so once cancel() returns the listener is not
 * called, even by a runnable that is already queued.
 */
package tasks.internal;

import tasks.core.CancelableCompleteListener;
import tasks.core.CanceledListener;
import tasks.core.Task;

import java.util.concurrent.Executor;

/** Wraps a {@link CanceledListener} so that it may be removed. */
public final class CanceledListenerWrapper<TResult>
    implements CancelableCompleteListener<TResult> {

  private final Object lock = new Object();
  private CanceledListener listener;
  private Executor executor;

  CanceledListenerWrapper(Executor executor, CanceledListener listener) {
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
    if (task.isCanceled()) {
      executor.execute(
          new Runnable() {
            @Override
            public final void run() {
              synchronized (lock) {
                if (listener != null) {
                  listener.onCanceled();
                }
              }
            }
          });
    }
  }
}
