package com.bytedance.embedapplog;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's HTTP: JSON posts to the register, settings, AB and AC URLs and the upload of
 * stored packs. All URLs come from the init options (getConfig).
 */
class NetworkClient {
    static final String SIGN_KEY = "embed_applog";

    /**
     * The collector's clock as last seen: {"server_time": s, "local_time": s}; sent with each pack.
     */
    static JSONObject timeSync;

    private static final int TIMEOUT = 10000;

    static InitConfig getConfig() {
        return AppLog.getInitConfig();
    }

    /**
     * Posts the JSON as it is; the answer as JSON, or null unless it came with a 200.
     */
    static JSONObject post(String url, JSONObject body) {
        return toJson(request(url, body.toString().getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    /**
     * Posts the JSON sealed as the packs are (gzip, then the encryptor) to a signed URL.
     */
    static JSONObject postSigned(String url, JSONObject body) {
        return toJson(request(url, AppLog.compressAndEncrypt(body.toString()), "application/octet-stream"));
    }

    /**
     * Adds "sig", the MD5 of the URL followed by the key.
     */
    static String signUrl(String url, String key) {
        String sig = DigestUtil.md5Hex((url + key).getBytes(StandardCharsets.UTF_8));
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "sig=" + sig;
    }

    /**
     * True when the collector answers {"message": "success"}.
     */
    static boolean sendAndCheck(String url, JSONObject body) {
        JSONObject answer = post(url, body);
        return answer != null && "success".equals(answer.optString("message"));
    }

    /**
     * Uploads one stored pack, trying the URLs in order until one answers 200. Returns 200, or the
     * last failure: an HTTP code, or -1 when nothing answered.
     */
    static int sendData(String[] urls, byte[] data, Config config) {
        int code = -1;
        for (String url : urls) {
            Object[] answer = request(url, data, "application/octet-stream");
            code = (Integer) answer[0];
            if (code == 200) {
                JSONObject json = toJson(answer);
                if (json != null && json.has("server_time")) {
                    try {
                        JSONObject sync = new JSONObject();
                        sync.put("server_time", json.optLong("server_time"));
                        sync.put("local_time", System.currentTimeMillis() / 1000);
                        timeSync = sync;
                    } catch (JSONException e) {
                        TeaLog.printError(e);
                    }
                }
                return code;
            }
        }
        return code;
    }

    private static JSONObject toJson(Object[] answer) {
        if ((Integer) answer[0] != 200 || TextUtils.isEmpty((String) answer[1])) {
            return null;
        }
        try {
            return new JSONObject((String) answer[1]);
        } catch (JSONException e) {
            TeaLog.printError(e);
            return null;
        }
    }

    /**
     * One POST: {code, body}, with code -1 when the request failed before an answer.
     */
    private static Object[] request(String url, byte[] body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
                in.close();
            }
            return new Object[]{code, text.toString("UTF-8")};
        } catch (IOException e) {
            TeaLog.warn("request failed, " + url, e);
            return new Object[]{-1, null};
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
