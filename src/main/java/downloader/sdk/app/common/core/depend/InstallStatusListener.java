package downloader.sdk.app.common.core.depend;

/** Hears the install status of app downloads; kept with a download's config. */
public interface InstallStatusListener {
}
