package com.ss.android.socialbase.downloader.downloader;

import app.download.core.sdk.base.network.NetworkQuality;

/**
 * 事件处理器接口
 */
public interface DownloadEventHandler {

    /**
     * 处理事件的方法。
     *
     * @param message 事件消息。
     */
    int handleEvent(int id, NetworkQuality message);
}
