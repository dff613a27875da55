package sdk.download.core.common.base.constants;

/** Progress of a restart handled after a task stopped. The order is persisted. */
public enum AsyncHandleStatus {
    ASYNC_HANDLE_NONE, ASYNC_HANDLE_WAITING, ASYNC_HANDLE_RESTART, ASYNC_HANDLE_DOWNLOADING, ASYNC_HANDLE_DOWNLOADED
}
