/*
 * Tracks one download source: either a plain URL flagged as main or not, or a URL bound to an IP.
 * It holds the source's failure state, the readers attached to it and a running byte count.
 * Equality and hashing both come from url, ip and isMainUrl, so equal sources collapse to one
 * entry in hash collections. The reader list and failure fields are guarded by the instance lock,
 * and the byte counter is atomic.
 */
package com.ss.android.socialbase.downloader.segment;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 下载URL记录
 * 用于记录每个下载URL的状态
 */
class SegmentChunk {
    final String url;
    final boolean isMainUrl;
    final String ip;
    final String ipFamily;

    private int failedTimes;
    private boolean currentFailed;

    private String key;
    private int hashCache;


    /**
     * url所属的segment的读取任务
     */
    private final List<SegmentReader> readers = new ArrayList<>();
    private final AtomicLong totalBytes = new AtomicLong();

    public SegmentChunk(String url, boolean isMainUrl) {
        this.url = url;
        this.isMainUrl = isMainUrl;
        this.ip = null;
        this.ipFamily = null;
    }

    public SegmentChunk(String url, String ip) {
        this.url = url;
        this.isMainUrl = false;
        this.ip = ip;
        // The IP constructor also derives a family prefix, so sources sharing that prefix can be
        // told apart from the exact IP.
        this.ipFamily = stripExtension(ip);
    }

    private String stripExtension(final String ip) {
        if (!TextUtils.isEmpty(ip)) {
            try {
                int index = ip.lastIndexOf(".");
                if (index > 0 && index < ip.length()) {
                    return ip.substring(0, index);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return null;
    }

    private String buildKey() {
        if (key == null) {
            // Built once and cached, because the fields it uses are final. A null ip and an empty
            // ip produce the same key, for example "u__true" for url u on the main URL.
            key = url + "_" + (ip != null ? ip : "") + "_" + isMainUrl;
        }
        return key;
    }

    public synchronized int readerCount() {
        return readers.size();
    }

    public void addBytes(long bytes) {
        totalBytes.addAndGet(bytes);
    }

    public synchronized void addReader(SegmentReader reader) {
        readers.add(reader);
    }

    public synchronized void removeReader(SegmentReader reader) {
        try {
            readers.remove(reader);
        } catch (Throwable ignore) {
        }
    }

    /**
     * failedTimes keeps counting across failures. clearFailed resets only the current flag.
     */
    public synchronized void markFailed() {
        failedTimes++;
        currentFailed = true;
    }

    public synchronized void clearFailed() {
        currentFailed = false;
    }

    public synchronized boolean isCurrentFailed() {
        return currentFailed;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SegmentChunk)) return false;

        SegmentChunk record = (SegmentChunk) obj;
        return buildKey().equals(record.buildKey());
    }

    @Override
    public int hashCode() {
        // Zero doubles as "not computed", so a key whose hash is 0 is recomputed on each call. The
        // value is still correct.
        if (hashCache == 0) {
            hashCache = buildKey().hashCode();
        }
        return hashCache;
    }

    @Override
    public String toString() {
        return "UrlRecord{" +
                "url='" + url + '\'' +
                ", ip='" + ip + '\'' +
                ", ipFamily='" + ipFamily + '\'' +
                ", isMainUrl=" + isMainUrl +
                ", failedTimes=" + failedTimes +
                ", isCurrentFailed=" + currentFailed +
                '}';
    }
}
