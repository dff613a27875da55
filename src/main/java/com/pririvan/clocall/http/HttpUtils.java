/*
 * Builds POST requests on one shared OkHttp client and runs them either on the caller's thread or
 * queued, with callbacks posted to the main thread. newCall turns the builder's params, url and
 * token into a JSON or form request. Both execute paths then pass the answer to checkResponse,
 * which throws ApiException2 for a failing ResultVO or HTTP status. IOExceptions are wrapped in
 * ApiException2 too, so callers handle one exception type.
 */
package com.pririvan.clocall.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.vo.ResultVO;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests to the company server. Each carries the token given to the builder, or else the stored
 * one. An answer counts as failed when it is no HTTP success or its ResultVO is no success.
 */
public class HttpUtils {
    public static final String HEADER_TOKEN = "Authorization";
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Every request uses this one client, so they share its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * POST with the params as a JSON object.
     */
    public static Builder jsonPostBuilder() {
        return new Builder(true);
    }

    /**
     * POST with the params as a form.
     */
    public static Builder postBuilder() {
        return new Builder(false);
    }

    public static class Builder {
        private final boolean json;
        /**
         * With no params set, a JSON request sends an empty object and a form request sends an
         * empty form.
         */
        private Map<String, ?> params = Collections.emptyMap();
        private String url;
        private String token;

        private Builder(boolean json) {
            this.json = json;
        }

        public Builder params(Map<String, ?> params) {
            this.params = params;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        private Call newCall() {
            RequestBody body;
            if (json) {
                body = RequestBody.create(JSON.toJSONString(params), JSON_TYPE);
            } else {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // Each value is sent as its String.valueOf text, so a number goes as its
                    // digits and a null value as the word null.
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
                body = form.build();
            }
            Request.Builder request = new Request.Builder().url(url).post(body);
            // A token set on the builder wins over the stored one even when it is empty. So
            // token("") leaves sentToken empty, and the header is left off.
            String sentToken = token != null ? token : AppConfig.getInstance().getToken();
            if (!TextUtils.isEmpty(sentToken)) {
                request.header(HEADER_TOKEN, sentToken);
            }
            return CLIENT.newCall(request.build());
        }

        /**
         * Runs the request on this thread and returns the answer's body.
         */
        public String execute() throws ApiException2 {
            // try-with-resources closes the response and releases its connection, whether
            // checkResponse returns or throws.
            try (Response response = newCall().execute()) {
                return checkResponse(response);
            } catch (IOException e) {
                throw new ApiException2(e.getMessage());
            }
        }

        /**
         * Runs the request in the background; the callback hears of it on the main thread.
         */
        public void execute(final StringCallback callback) {
            // onStart is posted before the call is enqueued, and deliver posts to the same main
            // queue later. So onStart runs before onSuccess or onError.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(callback::onStart);
            newCall().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.warn("request failed: " + url + " " + e);
                    deliver(mainHandler, callback, null, new ApiException2(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The callback owns the response and must close it. Reading the body in
                    // checkResponse can still throw IOException.
                    try (Response closing = response) {
                        deliver(mainHandler, callback, checkResponse(closing), null);
                    } catch (IOException e) {
                        deliver(mainHandler, callback, null, new ApiException2(e.getMessage()));
                    } catch (ApiException2 e) {
                        deliver(mainHandler, callback, null, e);
                    }
                }
            });
        }
    }

    /**
     * Reads the body once and checks the ResultVO before the HTTP status, so the server's
     * resultMsg wins. A 500 whose ResultVO has a resultCode and is not a success throws resultMsg.
     * A 500 with no parsable ResultVO throws "HTTP 500". A ResultVO without a resultCode is not
     * judged.
     */
    private static String checkResponse(Response response) throws IOException, ApiException2 {
        String body = response.body() == null ? null : response.body().string();
        ResultVO result = JsonUtils.parseResult(body);
        if (result != null && result.getResultCode() != null && !result.isSuccess()) {
            throw new ApiException2(result.getResultMsg());
        }
        if (!response.isSuccessful()) {
            throw new ApiException2("HTTP " + response.code());
        }
        return body;
    }

    /**
     * Posts the outcome to the main thread, where one of onSuccess or onError runs and then
     * onFinish.
     */
    private static void deliver(Handler mainHandler, final StringCallback callback, final String body, final ApiException2 error) {
        mainHandler.post(() -> {
            if (error == null) {
                callback.onSuccess(body);
            } else {
                callback.onError(error);
            }
            callback.onFinish();
        });
    }
}
