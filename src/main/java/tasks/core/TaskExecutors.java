package tasks.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TaskExecutors {
    /**
     * Eager singleton: the executors are created once when the class loads and are shared by all
     * callers.
     */
    private static final TaskExecutors instance = new TaskExecutors();
    private final ExecutorService executorService;
    private final Executor immediateExecutor;
    private final Executor backgroundExecutor;

    private TaskExecutors() {
        this.executorService = tasks.internal.TaskExecutors.newBackgroundExecutor();
        this.immediateExecutor = new DirectExecutor();
        // getBackgroundExecutor returns what the internal getMainExecutor supplies, not
        // executorService.
        this.backgroundExecutor = tasks.internal.TaskExecutors.getMainExecutor();
    }

    /**
     * 返回一个默认的任务执行器。
     */
    static ExecutorService getExecutorService() {
        // Package-private; Tasks.callAsync uses it as the shared default.
        return instance.executorService;
    }

    /**
     * 返回一个在调用线程上直接执行任务的执行器。
     *
     * @return an {@link Executor} which executes the task immediately.
     */
    public static Executor getImmediateExecutor() {
        return instance.immediateExecutor;
    }

    /**
     * 返回用于执行回调的执行器。
     *
     * @return an {@link Executor}
     */
    public static Executor getBackgroundExecutor() {
        return instance.backgroundExecutor;
    }

    /**
     * Executor implementation that will run the calling runnable directly. Only for internal use.
     */
    static final class DirectExecutor implements Executor {
        @Override
        public final void execute(Runnable r) {
            // Runs synchronously, so an exception from r propagates to the caller of execute.
            r.run();
        }
    }
}
