package com.ss.android.downloadlib;

/** Hears the install status of the app downloads; kept with each download's config. */
public class InstallStatusListener implements downloader.sdk.app.common.core.depend.InstallStatusListener {
    private static final InstallStatusListener INSTANCE = new InstallStatusListener();

    public static InstallStatusListener getInstance() {
        return INSTANCE;
    }
}
