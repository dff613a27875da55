/*
 * Resumes a task by id and URL from an offset, and tracks its offset, pause and cancel state.
 */
package download.callback;

public interface ResumeController {
    boolean resumeTask(int id, String url, boolean paused, long offset);
    long getOffset();
    void setOffset(long value);
    boolean isPaused();
    void pause();
    boolean isCancelled();
    void cancel();

}
