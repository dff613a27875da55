/*
 * Runs recurring tasks on one shared background looper thread. schedule posts a task, and after
 * each run its nextDelay decides whether it is posted again. Every instance has its own handler on
 * that thread; stop removes that handler's pending messages and turns later schedule calls into
 * no-ops.
 */
package downloader.watchdog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

public final class WatchDog implements Handler.Callback {
    /**
     * The holder class delays starting the thread until getLooper or the first WatchDog is used.
     */
    private static class LooperHolder {
        private static final Looper looper;
        static {
            HandlerThread thread = new HandlerThread("DownloadWatchDog");
            thread.start();
            looper = thread.getLooper();
        }
    }

    public static Looper getLooper() {
        return LooperHolder.looper;
    }

    private volatile Handler handler = new Handler(LooperHolder.looper, this);

    public interface Task {
        /**
         * return a positive delay for the next run,
         * return 0 or negative delay for stop task
         * @return next delay
         */
        long nextDelay();
    }

    public void schedule(Task task, long delay) {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = task;
        handler.sendMessageDelayed(msg, delay);
    }

    public void stop() {
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        // The handler is cleared before messages are removed, so a task finishing on the looper
        // thread afterwards cannot reschedule itself.
        this.handler = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (message.what == 0) {
            try {
                Task task = (Task) message.obj;
                long delay = task.nextDelay();
                if (delay > 0) {
                    schedule(task, delay);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
