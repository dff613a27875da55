package download.model;

/**
 * DefaultFlags stores only the checked flag; its other getters return constants.
 */
public interface DownloadFlags {
    int getStatus();
    void setChecked(boolean checked);
    void setStatus(int status);
    int getRetryCount();
    void setRetryCount(int retryCount);
    boolean isVisible();
    boolean isEnabled();
    boolean isRunning();
    boolean isPending();
    boolean isFinished();
}
