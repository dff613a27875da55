package downloader.sdk.app.common.core.depend;

/** What an app download does when it fails; kept with the download's config. */
public interface RetryPolicy {
}
