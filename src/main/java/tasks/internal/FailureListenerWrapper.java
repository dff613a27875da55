/*
 * Adapts a FailureListener to the completion callback. Tasks that succeeded or were canceled are
 * dropped before anything is scheduled, so only a failed task reaches the executor, which then
 * passes the task's exception to the listener. cancel() and the posted runnable share one lock, so
 * a listener cleared before the runnable runs is not called.
 */
package tasks.internal;

import tasks.core.CancelableCompleteListener;
import tasks.core.FailureListener;
import tasks.core.Task;

import java.util.concurrent.Executor;

/** Wraps a {@link FailureListener} so that it may be removed. */
public final class FailureListenerWrapper<TResult>
    implements CancelableCompleteListener<TResult> {
  private final Object lock = new Object();
  private FailureListener listener;
  private Executor executor;

  FailureListenerWrapper(Executor executor, FailureListener listener) {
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
    if (task.isSuccessful() || task.isCanceled()) {
      return;
    }

    executor.execute(
        new Runnable() {
          @Override
          public final void run() {
            synchronized (lock) {
              if (listener != null) {
                listener.onFailure(task.getException());
              }
            }
          }
        });
  }
}
