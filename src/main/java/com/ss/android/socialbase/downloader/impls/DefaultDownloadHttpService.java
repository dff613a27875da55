/*
 * Builds a GET for the URL, adds the given headers and runs it synchronously on the downloader's
 * shared OkHttp client. The open Response and Call are wrapped in a Response2, so the stream,
 * headers and status code all come from that one response. The caller reads the body, then calls
 * end to close it, or calls cancel to abort the call.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import downloader.ipc.DownloadUtils;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import sdk.download.core.engine.common.network.Response2;
import sdk.download.lib.base.core.network.DownloadHttpService;

/** The download GET, sent with the downloader's OkHttp client. */
public class DefaultDownloadHttpService implements DownloadHttpService {

    @Override
    public Response2 downloadWithConnection(int downloadId, String url, List<KeyValuePair> headers) throws IOException {
        // The client comes from the component manager, so its timeouts, interceptors and
        // connection pool are shared by every download.
        OkHttpClient httpClient = DownloadComponentManager.getHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        // A null header list sends the request with no extra headers.
        if (headers != null) {
            for (KeyValuePair header : headers) {
                // Each value passes through escapeNonPrintable before addHeader. OkHttp's
                // addHeader throws on control characters in a header value.
                requestBuilder.addHeader(header.getKey(), DownloadUtils.escapeNonPrintable(header.getValue()));
            }
        }
        final Call call = httpClient.newCall(requestBuilder.build());
        // This blocks until the response headers arrive. A network failure surfaces as IOException
        // to the caller, while an error status does not throw and is read through getResponseCode.
        final Response response = call.execute();
        return new Response2() {
            @Override
            public InputStream getInputStream() {
                // A response without a body gives a null stream, so callers must check for null.
                ResponseBody body = response.body();
                return body == null ? null : body.byteStream();
            }

            @Override
            public void end() {
                // Closing the response releases its connection back to the pool, and any stream
                // taken from it can no longer be read.
                response.close();
            }

            @Override
            public String getResponseHeaderField(String name) {
                return response.header(name);
            }

            @Override
            public int getResponseCode() {
                return response.code();
            }

            @Override
            public void cancel() {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
        };
    }
}
