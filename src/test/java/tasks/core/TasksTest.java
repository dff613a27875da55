/*
 * Exercises the task library: completion sources, continuations, grouped tasks, blocking awaits
 * and listeners. Listeners run on the main looper, which Robolectric holds until idled, so
 * blocking awaits go to one worker thread through offMain while the test thread idles that looper;
 * the worker is shut down after each test.
 */
package tasks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tasks.api.ApiException;
import tasks.internal.PendingCallbacks;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void stopWorker() {
        worker.shutdownNow();
    }

    /** Runs the call on a worker thread while the main looper, where listeners run, is idled. */
    private <T> T offMain(Callable<T> call) throws Exception {
        Future<T> future = worker.submit(call);
        // Polls for up to 10 seconds, idling the main looper every 5 ms so that work the awaited
        // task needs there can run.
        long end = System.currentTimeMillis() + 10000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return future.get(1, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The call's own exception is rethrown unwrapped, so tests catch what await itself
            // threw.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void chainsContinuationsAndAwaitsThemOffTheMainThread() throws Exception {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        // 21 doubled gives 42, which onSuccessTask turns into "v42"; the source is set only after
        // the chain and the group exist.
        final Task<String> chain = source.getTask()
                .continueWith(task -> task.getResult() * 2)
                .onSuccessTask(doubled -> Tasks.forResult("v" + doubled));
        final Task<Integer> async = Tasks.callAsync(() -> 7);
        final Task<List<Task<?>>> all = Tasks.whenAll(chain, async);
        source.setResult(21);

        assertEquals("v42", offMain(() -> Tasks.await(chain)));
        // whenAll yields the input tasks in argument order, while whenAllResult yields their
        // results.
        assertEquals(Arrays.asList(chain, async), offMain(() -> Tasks.await(all, 5, TimeUnit.SECONDS)));
        assertEquals(Arrays.asList("v42", 7),
                offMain(() -> Tasks.await(Tasks.<Object>whenAllResult(chain, async))));

        final List<String> calls = new ArrayList<>();
        Tasks.forException(new ApiException("down", 503))
                .addOnSuccessListener(result -> calls.add("success"))
                .addOnFailureListener(e -> calls.add("failure " + ((ApiException) e).getStatusCode()));
        Tasks.canceled().addOnCanceledListener(() -> calls.add("canceled"));
        // Listeners wait for the main looper even on finished tasks, and only the one matching
        // each outcome runs.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failure 503", "canceled"), calls);
    }

    @Test
    public void awaitRefusesTheMainThreadAndReportsFailureCancelAndTimeout() throws Exception {
        try {
            // On the main thread, await throws even for a finished task.
            Tasks.await(Tasks.forResult(1));
            fail();
        } catch (IllegalStateException expected) {
        }
        final Exception cause = new IllegalArgumentException("bad");
        try {
            offMain(() -> Tasks.await(Tasks.forException(cause)));
            fail();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
        try {
            offMain(() -> Tasks.await(Tasks.canceled()));
            fail();
        } catch (CancellationException expected) {
        }
        try {
            offMain(() -> Tasks.await(new TaskCompletionSource<Integer>().getTask(), 50, TimeUnit.MILLISECONDS));
            fail();
        } catch (TimeoutException expected) {
        }
        // For both await forms, the PendingCallbacks parent's first pending runnable is run 200 ms
        // later on another thread, and await is expected to end with CancellationException instead
        // of waiting on.
        for (boolean timed : new boolean[] {false, true}) {
            PendingCallbacks parent = new PendingCallbacks();
            Task<Integer> pending = new TaskCompletionSource<Integer>(parent).getTask();
            ScheduledExecutorService canceler = Executors.newSingleThreadScheduledExecutor();
            canceler.schedule(parent.pendingRunnables.get(0), 200, TimeUnit.MILLISECONDS);
            canceler.shutdown();
            try {
                offMain(() -> timed ? Tasks.await(pending, 5, TimeUnit.SECONDS) : Tasks.await(pending));
                fail();
            } catch (CancellationException expected) {
            }
        }
    }

    @Test
    public void failuresAndCancellationsFlowThroughChainsAndGroups() throws Exception {
        Exception boom = new IllegalStateException("boom");
        Task<Integer> failed = Tasks.forException(boom);
        Task<Integer> canceled = Tasks.canceled();

        // A failed task skips onSuccessTask and passes its exception on, continueWith on a
        // canceled task gives a canceled task, and a continuation returning null fails with
        // NullPointerException.
        Task<String> skipped = failed.onSuccessTask(v -> Tasks.forResult("never"));
        Task<Integer> canceledContinuation = canceled.continueWith(task -> 1);
        Task<Object> nullContinuation = Tasks.forResult(1).continueWithTask(task -> null);
        Task<Integer> thrown = Tasks.callImmediate(() -> {
            throw boom;
        });
        // A group with a failed input is expected to fail, with the failure as cause, even beside
        // a canceled input; with canceled but no failed inputs it is canceled.
        Task<Void> group = Tasks.whenAllComplete(canceled, failed, Tasks.forResult(3));
        Task<Void> canceledGroup = Tasks.whenAllComplete(canceled, Tasks.forResult(3));
        // whenAll still succeeds, holding the inputs, when they fail or cancel.
        Task<List<Task<?>>> collected = Tasks.whenAll(failed, canceled);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(boom, skipped.getException());
        assertTrue(canceledContinuation.isCanceled());
        assertTrue(nullContinuation.getException() instanceof NullPointerException);
        assertSame(boom, thrown.getException());
        assertSame(boom, group.getException().getCause());
        assertTrue(canceledGroup.isCanceled());
        assertEquals(Arrays.asList(failed, canceled), collected.getResult());
        // An empty group succeeds.
        assertTrue(Tasks.whenAllComplete(new ArrayList<Task<?>>()).isSuccessful());

        TaskCompletionSource<Integer> once = new TaskCompletionSource<>();
        // A source keeps its first outcome: the later setException leaves result 1 and throws
        // nothing.
        once.setResult(1);
        once.setException(boom);
        assertEquals(Integer.valueOf(1), once.getTask().getResult());
    }
}
