package sdk.download.core.common.base.constants;

/** Progress of a retry made because the byte counts did not add up. The order is persisted. */
public enum ByteInvalidRetryStatus {
    BYTE_INVALID_RETRY_STATUS_NONE, BYTE_INVALID_RETRY_STATUS_RESTART, BYTE_INVALID_RETRY_STATUS_DOWNLOADING,
    BYTE_INVALID_RETRY_STATUS_DOWNLOADED
}
