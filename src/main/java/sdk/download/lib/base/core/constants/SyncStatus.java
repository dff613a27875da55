package sdk.download.lib.base.core.constants;

/** Phases of loading the download database into the memory cache. */
public enum SyncStatus {
    SYNC_START, SYNC_SUCCESS
}
