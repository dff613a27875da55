package sdk.download.core.common.base.constants;

/** Progress of a delayed retry. The order is persisted. */
public enum DelayRetryStatus {
    DELAY_RETRY_NONE, DELAY_RETRY_WAITING, DELAY_RETRY_DOWNLOADING, DELAY_RETRY_DOWNLOADED
}
