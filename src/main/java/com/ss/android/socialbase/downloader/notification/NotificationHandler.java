package com.ss.android.socialbase.downloader.notification;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** The notification of one download: keeps its progress and shows each event. */
public abstract class NotificationHandler {
    private final int id;
    protected DownloadInfo info;
    protected long curBytes;
    protected long totalBytes;

    public NotificationHandler(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public void updateProgress(long curBytes, long totalBytes) {
        this.curBytes = curBytes;
        this.totalBytes = totalBytes;
    }

    public void updateInfo(DownloadInfo info) {
        this.info = info;
    }

    /** Shows the event with the given code; delayed when the notification may wait. */
    public abstract void onEvent(int eventId, BaseException e, boolean delayed);
}
