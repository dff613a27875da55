/*
 * Sends a ProbeRequest over OkHttp and turns the reply into a Response2. performRequest derives a
 * client with the request's timeouts from the base client and builds the request through
 * openConnection, which rewrites the URL and may swap the host for an IP. It then records a
 * system-resolved address on the request, layers the headers and sets the method and body through
 * applyMethod. After the blocking call, a response that may carry a body hands it to a
 * ResponseStream, which the caller must close; any other response has its body closed before
 * returning.
 */
package app.net.queue;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import evdador.tnc.core.EvdaDorConfig;
import app.net.base.HttpStack;
import app.net.error.NetworkException;
import app.net.error.RequestBuildException;
import app.talravan.config.StringTransformer;

import android.text.TextUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 使用Okhttp的网络访问实现
 */

public class OkHttpStack implements HttpStack {
    /**
     * Base client with 10-second timeouts; each request derives its own client from it through
     * newBuilder, which in OkHttp shares the connection pool and dispatcher.
     */
    private final OkHttpClient client;

    public OkHttpStack() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        client = builder.connectTimeout(10000L,TimeUnit.MILLISECONDS)
                .readTimeout(10000L,TimeUnit.MILLISECONDS)
                .writeTimeout(10000L, TimeUnit.MILLISECONDS).build();
    }

    /**
     * 创建网络请求实现
     */
    private Request.Builder openConnection(ProbeRequest url) throws IOException {

        // A null request or URL yields null, which performRequest turns into an
        // IllegalArgumentException.
        if (url == null || url.getUrl() == null) {
            return null;
        }
        Request.Builder connection = new Request.Builder();
        // The url interceptor (TncManager once it exists) may move the request to another host.
        String address = url.getUrl();
        StringTransformer interceptor = EvdaDorConfig.getUrlInterceptor();
        if (interceptor != null) {
            address = interceptor.transform(address);
        }
        // An address that is malformed after interception throws MalformedURLException, an
        // IOException, out of performRequest.
        URL org = new URL(address);
        boolean resoved = false;
        String host = org.getHost();
        String ipaddr = null;
        // When settings is absent, or resolves to null or empty, the original URL is used
        // unchanged.
        if (EvdaDorConfig.settings != null) {
            ipaddr = EvdaDorConfig.settings.resolve(host);
        }
        if (!TextUtils.isEmpty(ipaddr)) {
            try {
                // 请求解析出的IP地址，原域名放入Host头
                URL tt = new URL(org.toString().replaceFirst(host, ipaddr));
                connection.url(tt);
                connection.header("Host", host);
                resoved = true;
            } catch (Exception e) {
            }
        }

        if (!resoved) {
            connection.url(org);
        }
        return connection;
    }

    /**
     * Stores the system-resolved address, or an empty string when the URL is missing or the lookup
     * fails.
     */
    private void setIpAddress(ProbeRequest url) {
        if (url == null)
            return;
        url.setIpAddrStr(resolveIpAddress(url));
    }


    /**
     * 获取响应体输入流
     */
    private static InputStream getBodyStream(ResponseBody body) {
        // A missing body gives a null stream instead of throwing.
        if (body == null)
            return null;
        return body.byteStream();

    }

    /**
     * 解析URL地址，提取IP地址
     */
    private String resolveIpAddress(ProbeRequest request) {
        String ipAddr = "";
        if (request == null || request.getUrl() == null) {
            return ipAddr;
        }
        try {
            URL url = new URL(request.getUrl());
            // Blocking system lookup, separate from EvdaDorConfig.settings, so it may differ from
            // the address actually requested.
            InetAddress address = InetAddress.getByName(url.getHost());
            return address.getHostAddress();
        } catch (Exception e) {

        }
        return ipAddr;

    }

    private static RequestBody buildRequestBody(ProbeRequest request) throws RequestBuildException {
        byte[] body = request.getBody();
        if (body == null) {
            // A POST without a body still gets an empty one, since OkHttp rejects a POST with
            // none; PUT and PATCH without a body get null.
            if (request.getMethod() == 1) {
                body = "".getBytes();
            } else {
                return null;
            }
        }
        // MediaType.parse returns null for an unparseable type, giving a body with no
        // Content-Type.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static void applyMethod(Request.Builder builder, ProbeRequest<?> request)
            throws IOException, RequestBuildException {

        // Method codes: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6 TRACE, 7 PATCH; any
        // other value except -1 throws.
        switch (request.getMethod()) {
            case 0:
                builder.get();
                return;
            case 1: {
                RequestBody body = buildRequestBody(request);
                builder.post(body);
                return;
            }
            case 2: {
                RequestBody body = buildRequestBody(request);
                builder.put(body);
                return;
            }
            case 3:
                builder.delete();
                return;
            case 4:
                builder.head();
                return;
            case 5:
                builder.method("OPTIONS", null);
                return;
            case 6:
                builder.method("TRACE", null);
                return;
            case 7: {
                RequestBody body = buildRequestBody(request);
                builder.patch(body);
                return;
            }
            // Code -1 posts getPostBody when present; otherwise the builder keeps its default GET.
            case -1: {
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType
                            .parse(request.getBodyContentType()), postBody));

                }
                return;
            }
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * HEAD responses and 1xx, 204 and 304 codes carry no body; method 0 with code 204 gives false,
     * so only status and headers are returned.
     */
    private static boolean isBodyAllowed(int method, int responseCode) {
        return method != 4
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != 204 && responseCode != 304;
    }

    /**
     * Keeps header order and keeps repeated names as separate entries; null Headers gives an empty
     * list.
     */
    private static List<Header> toHeaderList(Headers headers) {
        if (headers == null)
            return new ArrayList<Header>();
        List<Header> result = new ArrayList<Header>(headers.size());
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            if (name != null) {
                result.add(new Header(name, value));
            }
        }
        return result;
    }

    @Override
    public Response2 performRequest(ProbeRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, NetworkException {
        //设置超时参数
        int timeoutMs = request.getTimeoutMs();
        // The request's timeout replaces the 10-second defaults for this call only; redirects are
        // followed, including between http and https.
        OkHttpClient.Builder newClient = client.newBuilder();
        newClient = newClient.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        newClient.followRedirects(true)
                .followSslRedirects(true);

        OkHttpClient httpClient = newClient.build();

        // openConnection runs before setIpAddress, so a malformed URL throws before the blocking
        // lookup.
        Request.Builder connection = openConnection(request);

        if (connection == null) {
            throw new IllegalArgumentException("request params maybe null");
        }
        setIpAddress(request);

        String agent = request.getUserAgent();
        if (!TextUtils.isEmpty(agent)) {
            // Removing first leaves exactly one User-Agent.
            connection.removeHeader("User-Agent").header("User-Agent", agent);
        }
        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            for (String name : headers.keySet()) {
                // header replaces any value already set, so a request header named Host overrides
                // the one openConnection added.
                connection.header(name, headers.get(name));
            }
        }
        if (additionalHeaders != null) {
            for (String name : additionalHeaders.keySet()) {
                // addHeader appends, so an additional header whose name is already present is sent
                // with both values.
                connection.addHeader(name, additionalHeaders.get(name));
            }
        }
        applyMethod(connection, request);

        // Blocks the calling thread until the response headers arrive or a timeout or I/O failure
        // throws.
        Response response = httpClient.newCall(connection.build()).execute();
        ResponseBody body = response.body();
        // While success is false, the finally block closes the body, releasing the connection on
        // an early return or an exception.
        boolean success = false;
        try {
            int responseCode = response.code();
            if (responseCode == -1) {
                throw new IOException(
                        "Could not retrieve response code from HttpUrlConnection."
                                );
            }

            if (!isBodyAllowed(request.getMethod(), responseCode)) {
                Response2 ret = new Response2(responseCode,
                        toHeaderList(response.headers()));
                return ret;
            }
            // 从这里开始响应体由返回的流负责关闭
            success = true;
            // contentLength is -1 when the server gives no length.
            Response2 ret = new Response2(responseCode,
                    toHeaderList(response.headers()),
                    (int) body.contentLength(),
                    new ResponseStream(body));
            return ret;
        } finally {

            if (!success) {
                body.close();
            }

        }

    }


    /**
     * Closing this stream also closes the ResponseBody, which releases the connection; errors from
     * that second close are swallowed, so only failures of the wrapped stream reach the caller.
     */
    static class ResponseStream extends FilterInputStream {
        private final ResponseBody stream;

        ResponseStream(ResponseBody body) {
            super(OkHttpStack.getBodyStream(body));
            this.stream = body;

        }

        @Override
        public void close() throws IOException {
            super.close();
            try {
                stream.close();
            } catch (Throwable doNothing) {
            }
        }
    }
}
