package com.ss.android.socialbase.downloader.model;

import java.io.IOException;

import downloader.ipc.DownloadUtils;
import sdk.download.core.engine.common.network.Response2;

/** The status and length of a download response, read once when it arrives. */
public class HttpResponse {
    public final String url;
    public final int responseCode;
    private final long contentLength;

    public HttpResponse(String url, Response2 connection) throws IOException {
        this.url = url;
        this.responseCode = connection.getResponseCode();
        this.contentLength = DownloadUtils.getContentLength(connection);
    }

    /** A 206 answer to a Range request. */
    public boolean isRangeResponse() {
        return responseCode == 206;
    }

    /** A 200 answer carrying the whole file. */
    public boolean isFullResponse() {
        return responseCode == 200;
    }

    public long getContentLength() {
        return contentLength;
    }
}
