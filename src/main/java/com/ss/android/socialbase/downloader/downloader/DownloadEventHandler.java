package com.ss.android.socialbase.downloader.downloader;

import app.downloader.core.sdk.base.message.DownloadMessage;

/**
 * 事件处理器接口
 */
public interface DownloadEventHandler {

    /**
     * 处理事件的方法。
     *
     * @param message 事件消息。
     */
    int handleEvent(int id, DownloadMessage message);
}
