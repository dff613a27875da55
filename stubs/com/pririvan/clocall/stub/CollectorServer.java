/*
 * Stand-in for the analytics collector, on 127.0.0.1 (com.sun.net.httpserver). It takes the
 * logger's requests for real: a body in gzip is unpacked, every JSON body is kept per endpoint,
 * and each endpoint answers as the client expects.
 */
package com.pririvan.clocall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoints, by path: /register gives a device the same device, install and ssid ids each time
 * (keyed by the header's cdid); /settings answers {"config": the settings set here}; /ab answers
 * the AB config set here; /ac and /log answer {"message": "success"}, /log with the server time.
 * Anything else is a 404. {@link #stop()} and {@link #start(int)} on the same port make it
 * unreachable for a while.
 */
public final class CollectorServer {
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private JSONObject settings = new JSONObject();
    private JSONObject abConfig = new JSONObject();
    private HttpServer server;

    /** Starts on the given port, 0 for any free one; returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
        }
        // Outside the lock: stop waits for a request in hand, which takes the lock.
        running.stop(0);
    }

    /** The base URL, "http://127.0.0.1:port". */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public synchronized void setAbConfig(JSONObject abConfig) {
        this.abConfig = abConfig;
    }

    /** The JSON bodies taken at an endpoint ("/log", "/register"…), oldest first. */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> list = received.get(endpoint);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
            synchronized (this) {
                switch (path) {
                    case "/register":
                        answer = register(body.optJSONObject("header"));
                        break;
                    case "/settings":
                        answer.put("config", settings);
                        break;
                    case "/ab":
                        answer = abConfig;
                        break;
                    case "/log":
                        answer.put("server_time", System.currentTimeMillis() / 1000);
                        // fall through
                    case "/ac":
                        answer.put("message", "success");
                        break;
                    default:
                        code = 404;
                }
                if (code == 200) {
                    received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject register(JSONObject header) throws JSONException {
        String key = header != null ? header.optString("cdid") : "";
        JSONObject ids = devices.get(key);
        if (ids == null) {
            long n = 1000000000000L + devices.size() + 1;
            ids = new JSONObject();
            ids.put("device_id", String.valueOf(n));
            ids.put("install_id", String.valueOf(n + 5000000000000L));
            ids.put("ssid", "ssid-" + n);
            devices.put(key, ids);
        }
        return ids;
    }

    private static String readBody(InputStream in) throws IOException {
        byte[] raw = readAll(in);
        // 1f 8b opens a gzip stream.
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
