/*
 * Holds the single outcome of an asynchronous operation (a result, an exception or a cancellation)
 * and fans it out to registered listeners. Whichever of setResult, setException or trySetCanceled
 * runs first under lock wins, and later calls are ignored. Every add*Listener variant wraps its
 * callback in a cancelable wrapper and goes through addListener, which either stores the wrapper
 * or, if the task has already finished, calls it immediately. The continuation methods build a new
 * TaskImpl and complete it from such listeners, so chains are formed by nesting listeners rather
 * than by blocking.
 */
package tasks.internal;

import android.app.Activity;

import tasks.core.CancelableCompleteListener;
import tasks.core.CanceledListener;
import tasks.core.CompleteListener;
import tasks.core.Continuation;
import tasks.core.FailureListener;
import tasks.core.SuccessContinuation;
import tasks.core.SuccessListener;
import tasks.core.Task;
import tasks.core.TaskExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** A default implementation of {@link Task}. */
public final class TaskImpl<TResult> extends Task<TResult> {
  /**
   * Guards completed, result, exception and the listener list; each setter also calls notifyAll on
   * it after completing.
   */
  private final Object lock = new Object();
  /**
   * Set to null once the listeners have been notified. addListener only touches the list while the
   * task is incomplete, which keeps it from being used after that point.
   */
  private List<CancelableCompleteListener<TResult>> listeners =
      new ArrayList<>();
  private boolean completed;
  /**
   * Volatile so that isCanceled can read it without taking lock.
   */
  private volatile boolean cancelled;
  private TResult result;
  private Exception exception;

  /**
   * Registers the listener, or calls it right away if the task is already complete.
   */
  private Task<TResult> addListener(CancelableCompleteListener<TResult> listener) {
    boolean triggerCompletionNow;
    synchronized (lock) {
      // isComplete takes lock again, which works because Java monitors are reentrant.
      triggerCompletionNow = isComplete();
      if (!triggerCompletionNow) {
        listeners.add(listener);
      }
    }

    // The immediate call is made outside lock, on the caller's thread.
    if (triggerCompletionNow) {
      listener.onComplete(this);
    }

    return this;
  }

  /**
   * Invoke onComplete on all registered listeners.
   */
  private void notifyListeners() {
    synchronized (lock) {
      // Runs while the setter still holds lock, so every listener's onComplete starts inside that
      // lock.
      for (CancelableCompleteListener<TResult> listener : listeners) {
        // A checked exception from a listener is rethrown wrapped in a RuntimeException; in both
        // cases the exception propagates out of the setter that triggered notification.
        try {
          listener.onComplete(this);
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      listeners = null;
    }
  }

  /**
   * Set an exception during task execution.
   *
   * @param ex Any run time exception captured. setting this means you decide the task cannot
   * generate a successful result.
   */
  public final void setException(Exception ex) {
    synchronized (lock) {
      // Once any outcome is set the task is final, and a second setException is silently dropped.
      if (completed) {
        return;
      }
      completed = true;
      exception = ex;
      lock.notifyAll();
      notifyListeners();
    }
  }

  /**
   * Attempt to set a result. Ignored if the task is already complete.
   */
  public final void setResult(TResult res) {
    synchronized (lock) {
      // Uses the same first-wins guard as setException. A null res is still a successful result,
      // because success is judged by exception == null.
      if (completed) {
        return;
      }
      completed = true;
      result = res;
      lock.notifyAll();
      notifyListeners();
    }
  }

  /**
   * Attempt to set this task as cancelled. This will notify any listeners that the task was
   * cancelled but it will not cause cancellation of the underlying task execution (if any).
   *
   * @return true if and only if the abort was successful, false if the task was already completed
   * or canceled.
   */
  public final boolean trySetCanceled() {
    synchronized (lock) {
      // Returns false instead of ignoring the call silently, so the caller can tell whether its
      // cancellation took effect.
      if (completed) {
        return false;
      }
      completed = true;
      // Only cancelled is set; result and exception stay unset, so getResult returns null for a
      // canceled task.
      cancelled = true;
      lock.notifyAll();
      notifyListeners();

      return true;
    }
  }

  @Override
  public final Task<TResult> addOnCanceledListener(CanceledListener listener) {
    // Overloads without an executor use the executor from getBackgroundExecutor in tasks.core.
    return addOnCanceledListener(TaskExecutors.getBackgroundExecutor(), listener);
  }

  @Override
  public final Task<TResult> addOnCanceledListener(
      Activity activity, CanceledListener listener) {
    // The activity variants register the same wrapper twice: with LifecycleFragment, which holds
    // it through a weak reference and calls cancel() when the activity stops, and with this task.
    // After that stop the callback is dropped, although the wrapper stays in this task's list.
    CanceledListenerWrapper<TResult> wrappedListener =
        new CanceledListenerWrapper<>(TaskExecutors.getBackgroundExecutor(), listener);
    LifecycleFragment.addListener(activity, wrappedListener);

    return addListener(wrappedListener);
  }

  @Override
  public final Task<TResult> addOnCanceledListener(
      Executor executor, CanceledListener listener) {
    return addListener(new CanceledListenerWrapper<TResult>(executor, listener));
  }

  @Override
  public final Task<TResult> addOnCompleteListener(
      final CompleteListener<TResult> listener) {
    return addOnCompleteListener(TaskExecutors.getBackgroundExecutor(), listener);
  }

  @Override
  public final Task<TResult> addOnCompleteListener(
      Activity activity, final CompleteListener<TResult> listener) {
    ContinuationListenerWrapper<TResult> wrappedListener =
        new ContinuationListenerWrapper<>(TaskExecutors.getBackgroundExecutor(), listener);
    LifecycleFragment.addListener(activity, wrappedListener);

    return addListener(wrappedListener);
  }

  @Override
  public final Task<TResult> addOnCompleteListener(
      Executor executor, CompleteListener<TResult> listener) {
    return addListener(new ContinuationListenerWrapper<>(executor, listener));
  }

  @Override
  public final Task<TResult> addOnFailureListener(FailureListener listener) {
    return addOnFailureListener(TaskExecutors.getBackgroundExecutor(), listener);
  }

  @Override
  public final Task<TResult> addOnFailureListener(Activity activity, FailureListener listener) {
    FailureListenerWrapper<TResult> wrappedListener =
        new FailureListenerWrapper<>(TaskExecutors.getBackgroundExecutor(), listener);
    LifecycleFragment.addListener(activity, wrappedListener);

    return addListener(wrappedListener);
  }

  @Override
  public final Task<TResult> addOnFailureListener(
      Executor executor, FailureListener listener) {
    return addListener(new FailureListenerWrapper<>(executor, listener));
  }

  @Override
  public final Task<TResult> addOnSuccessListener(SuccessListener<TResult> listener) {
    return addOnSuccessListener(TaskExecutors.getBackgroundExecutor(), listener);
  }

  @Override
  public final Task<TResult> addOnSuccessListener(
      Activity activity, SuccessListener<TResult> listener) {
    SuccessListenerWrapper<TResult> wrappedListener =
        new SuccessListenerWrapper<>(TaskExecutors.getBackgroundExecutor(), listener);
    LifecycleFragment.addListener(activity, wrappedListener);

    return addListener(wrappedListener);
  }

  @Override
  public final Task<TResult> addOnSuccessListener(
      Executor executor, SuccessListener<TResult> listener) {
    return addListener(new SuccessListenerWrapper<>(executor, listener));
  }

  @Override
  public final <TContinuationResult> Task<TContinuationResult> continueWith(
      final Continuation<TResult, TContinuationResult> continuation) {
    return continueWith(TaskExecutors.getBackgroundExecutor(), continuation);
  }

  @Override
  public final <TContinuationResult> Task<TContinuationResult> continueWith(
      Executor executor, final Continuation<TResult, TContinuationResult> continuation) {
    final TaskImpl<TContinuationResult> continuationTask = new TaskImpl<>();
    addOnCompleteListener(
        executor,
        new CompleteListener<TResult>() {

          @Override
          public final void onComplete(Task<TResult> task) {
            // A canceled source skips the continuation entirely. A failed source still runs it, so
            // the continuation sees the failure through task.getException() and decides the
            // result; for example, a continuation that returns 42 on a failed source yields a
            // successful task holding 42.
            if (task.isCanceled()) {
              continuationTask.trySetCanceled();
              return;
            }

            // Any exception thrown by then, including a RuntimeException, becomes the continuation
            // task's exception.
            try {
              TContinuationResult result = continuation.then(task);
              continuationTask.setResult(result);

            } catch (Exception e) {
              continuationTask.setException(e);
            }
          }
        });

    return continuationTask;
  }

  @Override
  public final <TContinuationResult> Task<TContinuationResult> continueWithTask(
      Continuation<TResult, Task<TContinuationResult>> continuation) {
    return continueWithTask(TaskExecutors.getBackgroundExecutor(), continuation);
  }

  @Override
  public final <TContinuationResult> Task<TContinuationResult> continueWithTask(
      Executor executor, final Continuation<TResult, Task<TContinuationResult>> continuation) {
    final TaskImpl<TContinuationResult> continuationTask = new TaskImpl<>();
    addOnCompleteListener(
        executor,
        new CompleteListener<TResult>() {
          @Override
          public final void onComplete(Task<TResult> task) {
            // Unlike in continueWith, the continuation also runs for a canceled source; the task
            // it returns is then mirrored into continuationTask.
            Task<TContinuationResult> secondTask;
            try {
              secondTask = continuation.then(task);
            } catch (Exception e) {
              // set caused exception
              continuationTask.setException(e);
              return;
            }

            // A null task from the continuation cannot be followed, so it is reported as a
            // NullPointerException failure rather than leaving continuationTask incomplete.
            if (secondTask == null) {
              continuationTask.setException(new NullPointerException("Continuation returned null"));
              return;
            }
            // Registered on the default executor, not on the one passed in. Success, cancellation
            // and failure of secondTask map one-to-one onto continuationTask.
            secondTask.addOnCompleteListener(
                new CompleteListener<TContinuationResult>() {
                  @Override
                  public final void onComplete(Task<TContinuationResult> task) {
                    if (task.isSuccessful()) {
                      continuationTask.setResult(task.getResult());
                    } else if (task.isCanceled()) {
                      continuationTask.trySetCanceled();
                    } else {
                      continuationTask.setException(task.getException());
                    }
                  }
                });
          }
        });

    return continuationTask;
  }

  @Override
  public final TResult getResult() {
    synchronized (lock) {
      // A failed task throws here, with its exception wrapped in a RuntimeException; a canceled
      // task returns the unset result, which is null.
      if (exception != null) {
        throw new RuntimeException(exception);
      }
      return result;
    }
  }

  @Override
  public final Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public final <E extends Throwable> TResult getResult(Class<E> exceptionType) throws E {
    synchronized (lock) {
      // A stored exception of the requested type is thrown as it is. For example,
      // getResult(IOException.class) on a task that failed with an IOException throws that
      // IOException, while any other failure, or a null type, is wrapped in a RuntimeException.
      if (exceptionType != null && exceptionType.isInstance(exception)) {
        throw exceptionType.cast(exception);
      }
      if (exception != null) {
        throw new RuntimeException(exception);
      }
      return result;
    }
  }

  @Override
  public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(
      final SuccessContinuation<TResult, TContinuationResult> successContinuation) {
    return onSuccessTask(TaskExecutors.getBackgroundExecutor(), successContinuation);
  }

  @Override
  public final <TContinuationResult> Task<TContinuationResult> onSuccessTask(
      Executor executor, final SuccessContinuation<TResult, TContinuationResult> successContinuation) {
    final TaskImpl<TContinuationResult> continuationTask = new TaskImpl<>();

    // Registers three listeners, one per outcome. Only this success listener uses the given
    // executor; the failure and cancel listeners use the default one. continuationTask's
    // first-wins rule ignores any later outcome.
    addOnSuccessListener(executor, new SuccessListener<TResult>() {
      @Override
      public final void onSuccess(TResult result) {
        Task<TContinuationResult> secondTask;
        try {
          secondTask = successContinuation.then(result);
        } catch (Exception ex) {
          //set caused exception
          continuationTask.setException(ex);
          return;
        }

        if (secondTask == null) {
          continuationTask.setException(new NullPointerException("SuccessContinuation returned null"));
          return;
        }

        secondTask.addOnCompleteListener(new CompleteListener<TContinuationResult>() {
          @Override
          public void onComplete(Task<TContinuationResult> task) {
            if (task.isSuccessful()) {
              continuationTask.setResult(task.getResult());
            } else if (task.isCanceled()) {
              continuationTask.trySetCanceled();
            } else {
              continuationTask.setException(task.getException());
            }
          }
        });
      }
    });

    // Forwards the source failure unchanged, without calling successContinuation.
    addOnFailureListener(new FailureListener() {
      @Override
      public void onFailure(Exception ex) {
        // This task threw exception which means we will not generate any new result
        continuationTask.setException(ex);
      }
    });

    addOnCanceledListener(new CanceledListener() {
      @Override
      public void onCanceled() {
        continuationTask.trySetCanceled();
      }
    });

    return continuationTask;
  }

  @Override
  public final boolean isComplete() {
    synchronized (lock) {
      return completed;
    }
  }

  @Override
  public final boolean isCanceled() {
    return cancelled;
  }

  @Override
  public final boolean isSuccessful() {
    synchronized (lock) {
      // A task counts as successful only when it is complete, not canceled and has no exception,
      // so a null result can still be successful.
      return completed && !isCanceled() && exception == null;
    }
  }
}
