package com.ss.android.downloadlib.clean;

import com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator;
import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;

import org.json.JSONObject;

import sdk.download.lib.base.core.depend.SettingsProvider;

/** The downloader options the library gives when the host gives none. */
public class DownloadOptionsProvider {
    /** The downloader reads its settings from the host's JSON source. */
    public static SettingsProvider getOptions() {
        return AppContextHolder::getSettings;
    }

    /** No chunk calculator of its own: the downloader's default splits the download. */
    public static ChunkCountCalculator getDownloadEventListener(String url, JSONObject extra) {
        return null;
    }

    /** No retry handler of its own: the downloader's default applies. */
    public static DownloadEventHandler getDownloadListener(JSONObject extra) {
        return null;
    }
}
