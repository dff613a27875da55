package sdk.download.core.common.base.listener;

/** A task's event listener, kept with the task and handed back on request. */
public interface DownloadEventListener {
}
