package sdk.download.lib.base.core.depend;

/** A factory for download requests that a host app may hand in through the config. */
public interface DownloadRequestFactory {
}
