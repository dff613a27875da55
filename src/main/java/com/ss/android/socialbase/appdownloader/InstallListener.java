package com.ss.android.socialbase.appdownloader;

/** Hears the install of an app download; kept with the download's config. */
public interface InstallListener {
}
