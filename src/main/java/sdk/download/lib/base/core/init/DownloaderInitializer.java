package sdk.download.lib.base.core.init;

import android.content.Context;

import downloader.sdk.app.common.core.status.AppStatusManager;

/** Runs once when the downloader first gets its context: starts tracking the app's foreground. */
public class DownloaderInitializer {
    private static final DownloaderInitializer INSTANCE = new DownloaderInitializer();

    public static DownloaderInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        AppStatusManager.getInstance().init(context);
    }
}
