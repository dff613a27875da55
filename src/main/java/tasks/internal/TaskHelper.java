/*
 * Builds and reads tasks: it creates finished tasks, joins a collection into one task that
 * completes when all do, and unwraps a finished task's outcome. whenAll and whenAllResult both
 * shape the task that whenAllComplete returns. callAsync runs a callable on an executor, and
 * Waiter lets a thread block until a task finishes.
 */
package tasks.internal;

import android.os.Looper;

import tasks.core.CanceledListener;
import tasks.core.CompleteListener;
import tasks.core.Continuation;
import tasks.core.FailureListener;
import tasks.core.SuccessListener;
import tasks.core.Task;
import tasks.core.TaskExecutors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/** The work behind {@link tasks.core.Tasks}. */
public final class TaskHelper {

  public static <TResult> Task<TResult> forResult(TResult result) {
    TaskImpl<TResult> task = new TaskImpl<TResult>();
    task.setResult(result);
    return task;
  }

  /**
   * Completes once every task has completed: with an ExecutionException if one failed, else
   * cancelled if one was cancelled, else with null.
   */
  public static Task<Void> whenAllComplete(Collection<? extends Task<?>> tasks) {
    // An empty collection gives a task that has already succeeded with null.
    if (tasks.isEmpty()) {
      return forResult(null);
    }
    TaskImpl<Void> done = new TaskImpl<Void>();
    // The count is the collection's size, so a task listed twice registers twice and counts twice.
    CountdownCompletion<Object> countdown = new CountdownCompletion<Object>(tasks.size(), done);
    Executor executor = TaskExecutors.getImmediateExecutor();
    for (Task<?> task : tasks) {
      @SuppressWarnings("unchecked")
      Task<Object> each = (Task<Object>) task;
      // Registering all three listeners lets the countdown see every outcome, so the combined task
      // also waits on failed and cancelled tasks.
      each.addOnSuccessListener(executor, countdown);
      each.addOnFailureListener(executor, countdown);
      each.addOnCanceledListener(executor, countdown);
    }
    return done;
  }

  /** Succeeds with the given tasks once all have completed, whatever their outcome. */
  public static Task<List<Task<?>>> whenAll(final Collection<? extends Task<?>> tasks) {
    final TaskImpl<List<Task<?>>> all = new TaskImpl<List<Task<?>>>();
    whenAllComplete(tasks).addOnCompleteListener(TaskExecutors.getImmediateExecutor(),
        new CompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            // The listener runs on any outcome of the combined task and the copy is taken at that
            // moment, so failures never fail this task.
            all.setResult(new ArrayList<Task<?>>(tasks));
          }
        });
    return all;
  }

  /** The results of all tasks, in order; fails or is cancelled as {@link #whenAllComplete} is. */
  public static <TResult> Task<List<TResult>> whenAllResult(final Collection<? extends Task<?>> tasks) {
    return whenAllComplete(tasks).continueWith(TaskExecutors.getImmediateExecutor(),
        new Continuation<Void, List<TResult>>() {
          @Override
          @SuppressWarnings("unchecked")
          public List<TResult> then(Task<Void> task) throws Exception {
            // A failed combined task rethrows its exception, so this continuation's task fails
            // with it.
            if (!task.isSuccessful()) {
              throw task.getException();
            }
            List<TResult> results = new ArrayList<TResult>();
            // Results follow the collection's iteration order; the cast is unchecked, so a wrong
            // TResult shows up only where a caller reads an element.
            for (Task<?> each : tasks) {
              results.add((TResult) each.getResult());
            }
            return results;
          }
        });
  }

  public static void assertNotMainThread(String message) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException(message);
    }
  }

  public static <TResult> TResult getResult(Task<TResult> task) throws ExecutionException {
    // The outcome is tested as success, then cancel, then failure, whose exception becomes the
    // cause of the ExecutionException.
    if (task.isSuccessful()) {
      return task.getResult();
    }
    if (task.isCanceled()) {
      throw new CancellationException("Task is already canceled");
    }
    throw new ExecutionException(task.getException());
  }

  public <TResult> Task<TResult> callAsync(Executor executor, final Callable<TResult> callable) {
    final TaskImpl<TResult> task = new TaskImpl<TResult>();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Any Exception that call throws becomes the task's failure, so callers see it through the
        // task.
        try {
          task.setResult(callable.call());
        } catch (Exception e) {
          task.setException(e);
        }
      }
    });
    return task;
  }

  /** Releases {@link #latch} when the task it listens to succeeds, fails or is canceled. */
  public static class Waiter<TResult> implements SuccessListener<TResult>, FailureListener, CanceledListener {
    /**
     * With a count of 1, the first outcome opens the latch for every thread waiting in await, and
     * later calls change nothing.
     */
    public final CountDownLatch latch = new CountDownLatch(1);

    @Override
    public void onSuccess(TResult result) {
      latch.countDown();
    }

    @Override
    public void onFailure(Exception e) {
      latch.countDown();
    }

    @Override
    public void onCanceled() {
      latch.countDown();
    }
  }
}
