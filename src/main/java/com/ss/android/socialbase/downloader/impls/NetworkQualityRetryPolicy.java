/*
 * Computes a new retry count from the current count and the measured network quality.
 */
package com.ss.android.socialbase.downloader.impls;

import app.download.core.sdk.base.network.NetworkQuality;

import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;

/**
 * 基于网络质量调整计数的策略
 */
public class NetworkQualityRetryPolicy implements DownloadEventHandler {

    /**
     * Qualities at or below MODERATE in enum order reset the count to 1. GOOD lowers it by one (3
     * becomes 2, and 0 becomes -1). Any other quality keeps it unchanged.
     */
    @Override
    public int handleEvent(int currentRetryCount, NetworkQuality quality) {
        // 根据网络质量调整计数
        if (quality.ordinal() <= NetworkQuality.MODERATE.ordinal()) {
            return 1;
        } else if (quality == NetworkQuality.GOOD) {
            return currentRetryCount - 1;
        }
        return currentRetryCount;
    }
}
