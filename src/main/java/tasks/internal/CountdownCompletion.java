/*
 * Counts finished source tasks and completes the Void task once expectedCount callbacks have
 * arrived, whatever their outcomes. Each callback increments the count and records its outcome
 * while holding one lock, so concurrent callbacks cannot lose a count.
 */
package tasks.internal;

import tasks.core.CanceledListener;
import tasks.core.FailureListener;
import tasks.core.SuccessListener;

import java.util.concurrent.ExecutionException;

/** Lets a task wait for multiple tasks to complete. */
final class CountdownCompletion<TResult>
    implements CanceledListener, FailureListener, SuccessListener<TResult> {
  private final TaskImpl<Void> task;
  private final int expectedCount;

  private final Object lock = new Object();
  private int completedCount;
  private boolean cancelled;
  private Exception exception;

  CountdownCompletion(int expectedCount, TaskImpl<Void> task) {
    this.expectedCount = expectedCount;
    this.task = task;
  }

  /**
   * Always called with lock held. A recorded failure takes precedence over cancellation, and
   * cancellation over success. For example, with expectedCount 3, one cancel and two successes
   * give trySetCanceled, but a single failure among them gives an ExecutionException wrapping the
   * last failure recorded.
   */
  private void checkCompletion() {
    if (completedCount >= expectedCount) {
      if (exception != null) {
        task.setException(new ExecutionException("a task failed", exception));
      } else if (cancelled) {
        task.trySetCanceled();
      } else {
        task.setResult(null);
      }
    }
  }

  @Override
  public final void onCanceled() {
    synchronized (lock) {
      ++completedCount;
      cancelled = true;
      checkCompletion();
    }
  }

  @Override
  public final void onFailure(Exception e) {
    synchronized (lock) {
      ++completedCount;
      this.exception = e;
      checkCompletion();
    }
  }

  @Override
  public final void onSuccess(TResult result) {
    synchronized (lock) {
      ++completedCount;
      checkCompletion();
    }
  }
}
