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

    // The option names DownloadModel reads, on the getters PlayerSettingsImpl.Builder fills for
    // them (DownloadModel.toDownloadOptions): link mode is the status, download mode the retry
    // count.
    default int getLinkMode() {
        return getStatus();
    }

    default int getDownloadMode() {
        return getRetryCount();
    }

    default boolean isEnableBackDialog() {
        return isVisible();
    }

    default boolean isEnableShowComplianceDialog() {
        return isRunning();
    }

    default boolean isAutoDownloadOnCardShow() {
        return isPending();
    }

    default boolean isEnableNewActivity() {
        return isFinished();
    }
}
