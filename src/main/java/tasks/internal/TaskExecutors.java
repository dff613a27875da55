/*
 * Supplies two kinds of executor: a shared one that posts each runnable to the Android main
 * looper, and fresh thread pools sized from the processor count.
 */
package tasks.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutors {
  private static final TaskExecutors INSTANCE;

  static {
    INSTANCE = new TaskExecutors();
  }

  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
  private final Executor executor = new MainThreadExecutor();

  /**
   * Each call builds a new pool; for example, with 4 processors the core size is 5 and the maximum
   * is 9. The one-second keep-alive also applies to core threads, so an idle pool winds down to
   * zero threads.
   */
  public static ExecutorService newBackgroundExecutor() {
    ThreadPoolExecutor backgroundExecutor =
        new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    // Allow core threads to timeout
    backgroundExecutor.allowCoreThreadTimeOut(true);
    return backgroundExecutor;
  }

  public static Executor getMainExecutor() {
    return INSTANCE.executor;
  }

  private static final class MainThreadExecutor implements Executor {
    @Override
    public final void execute(final Runnable r) {
      // Creates a Handler bound to the main looper on each call; the runnable runs later on the
      // main thread, never inline.
      new Handler(Looper.getMainLooper()).post(r);
    }
  }
}
