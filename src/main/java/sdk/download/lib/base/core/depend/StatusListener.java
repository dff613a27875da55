package sdk.download.lib.base.core.depend;

/** Hears when the download database starts and finishes loading into memory. */
public interface StatusListener {
    void onSyncStart();

    void onSyncSuccess();
}
