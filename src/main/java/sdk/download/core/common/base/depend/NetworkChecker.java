package sdk.download.core.common.base.depend;

/** A task's network check, kept with the task. */
public interface NetworkChecker {
}
