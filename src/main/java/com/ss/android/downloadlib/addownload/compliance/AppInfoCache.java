/*
 * Holds AppInfoModel entries by their app info id in one shared LruCache, created on first
 * getInstance call through the holder class.
 */
package com.ss.android.downloadlib.addownload.compliance;

import downloader.ipc.LruCache;

import com.ss.android.downloadlib.DownloadConfigurator.AppInfoModel;

public class AppInfoCache extends LruCache<Long, AppInfoModel> {

    public static AppInfoCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AppInfoCache() {
        super(16, 16);
    }

    public void saveInfo(AppInfoModel infoModel) {
        // Null models are ignored rather than stored.
        if (infoModel == null) {
            return;
        }
        put(infoModel.getAppInfoId(), infoModel);
    }

    public AppInfoModel findByIdOrFallback(long appInfoId, long fallbackId) {
        // Falls back only when appInfoId has no entry: with just id 9 cached, (5, 9) returns 9's
        // entry; with neither cached, null.
        return get(get(appInfoId) != null ? appInfoId : fallbackId);

    }

    public AppInfoModel findById(long id) {
        return get(id);
    }

    private static class InstanceHolder {
        private static AppInfoCache INSTANCE = new AppInfoCache();
    }
}
