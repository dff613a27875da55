/*
 * Sends a HEAD request through the shared OkHttp client and wraps the response as a Connection
 * that exposes the status code, header lookup and cancellation. Each header value passes through
 * escapeNonPrintable before it is added. An IOException is thrown when no client is available or
 * when the call yields no response.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.model.KeyValuePair;

import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import downloader.network.Connection;
import sdk.download.lib.base.core.network.DownloadHeadHttpService;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpConnectionFactory implements DownloadHeadHttpService {

    @Override
    public Connection getHeadConnection(String url, List<KeyValuePair> headList) throws IOException {
        final OkHttpClient httpClient = DownloadComponentManager.getHttpClient();
        if (httpClient == null) {
            throw new IOException("can't get httpClient");
        }
        Request.Builder requestBuilder = new Request.Builder().url(url).head();
        // Headers are added with addHeader, so repeated names are sent as repeated headers rather
        // than replaced.
        if (headList != null && headList.size() > 0) {
            for (KeyValuePair headLine : headList) {
                requestBuilder.addHeader(headLine.getKey(), DownloadUtils.escapeNonPrintable(headLine.getValue()));
            }
        }
        final Call requestCall = httpClient.newCall(requestBuilder.build());
        final Response response = requestCall.execute();
        if (response == null) {
            throw new IOException("can't get response");
        }

        // 开关打开时立即关闭HEAD响应
        if (FlagUtils.hasFlag(2097152)) {
            // Closing only releases the body; the code and headers the Connection returns are
            // still read from this Response object.
            response.close();
        }

        return new Connection() {
            @Override
            public String getResponseHeaderField(String name) {
                return response.header(name);
            }

            @Override
            public int getResponseCode() throws IOException {
                return response.code();
            }

            @Override
            public void cancel() {
                // Cancelling an already cancelled call is skipped, so repeated cancel calls have
                // no effect.
                if (requestCall != null && !requestCall.isCanceled()) {
                    requestCall.cancel();
                }
            }
        };
    }
}
