/*
 * Answers DownloadFlags with fixed values: only one boolean is stored, starting true, set by
 * setChecked and read back by isFinished. The status and retry setters discard their input, and
 * the other getters return constants.
 */
package download.model;

@Deprecated
public class DefaultFlags implements DownloadFlags {
    private boolean enabled = true;

    @Override
    public void setChecked(boolean checked) {
        enabled = checked;
    }

    @Override
    public boolean isFinished() {
        return enabled;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void setStatus(int status) {

    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void setRetryCount(int retryCount) {

    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isRunning() {
        // Through the interface defaults, isEnableShowComplianceDialog is therefore true, while
        // getLinkMode and getDownloadMode both give 0.
        return true;
    }

    @Override
    public boolean isPending() {
        return false;
    }
}
