/*
 * Stand-in for the call server: a WebSocket JSON-RPC (verto) signalling server on 127.0.0.1, on
 * Java-WebSocket. It keeps accounts, logs sessions in, routes calls between logged-in users and
 * carries their SDP; it carries no media.
 */
package com.pririvan.clocall.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Start it with {@link #start()}, add accounts with {@link #addAccount}, point the client at
 * {@link #getUrl()}. A user id may carry a realm before a '+' ("fymp+alice"); accounts are kept
 * under the bare name. A call stays up while a leg's socket is away, and a leg whose session logs
 * in again is sent verto.attach with the other leg's SDP.
 */
public final class CallServer {

    /** One leg of a call: the session and user on that side and the SDP they sent. */
    private static final class Leg {
        final String sessid;
        final String user;
        String sdp;

        Leg(String sessid, String user, String sdp) {
            this.sessid = sessid;
            this.user = user;
            this.sdp = sdp;
        }
    }

    private static final class Call {
        final String callId;
        final Leg caller;
        final Leg callee;
        boolean answered;

        Call(String callId, Leg caller, Leg callee) {
            this.callId = callId;
            this.caller = caller;
            this.callee = callee;
        }

        Leg other(String sessid) {
            return caller.sessid.equals(sessid) ? callee : caller;
        }
    }

    private final Map<String, String> accounts = new HashMap<>();
    private final Map<WebSocket, String> sessionOf = new HashMap<>();
    private final Map<String, WebSocket> socketOf = new HashMap<>();
    private final Map<String, String> userOf = new HashMap<>();
    private final Map<String, String> sessionOfUser = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer server;
    private final Timer writes = new Timer("CallServer writes", true);
    private boolean stopped;
    private int nextId = 1000;

    private CallServer() {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
    }

    /** Starts a server on a free port of 127.0.0.1 and returns once it listens. */
    public static CallServer start() throws InterruptedException {
        CallServer callServer = new CallServer();
        callServer.server.start();
        callServer.started.await();
        callServer.writes.schedule(new TimerTask() {
            @Override
            public void run() {
                callServer.writeStranded();
            }
        }, 20, 20);
        return callServer;
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            writes.cancel();
        }
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Java-WebSocket 1.6.0 can leave a frame unsent: after a write pass its selector thread sets the
     * connection's interest back to reading, which undoes the write demand of a frame that a worker
     * queued meanwhile (a reply, or the answer to a close), and that frame then waits until the next
     * one is sent. Every 20 ms this demands the write again for each connection still holding data.
     */
    private synchronized void writeStranded() {
        if (!stopped) {
            for (WebSocket conn : server.getConnections()) {
                if (conn.hasBufferedData()) {
                    server.onWriteDemand(conn);
                }
            }
        }
    }

    public int getPort() {
        return server.getPort();
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    private static String bareUser(String id) {
        return id.substring(id.lastIndexOf('+') + 1);
    }

    private synchronized void closed(WebSocket conn) {
        String sessid = sessionOf.remove(conn);
        if (sessid != null && socketOf.get(sessid) == conn) {
            socketOf.remove(sessid);
        }
    }

    private synchronized void received(WebSocket conn, String message) {
        int id = 0;
        try {
            JSONObject json = new JSONObject(message);
            id = json.optInt("id");
            String method = json.optString("method");
            JSONObject params = json.optJSONObject("params");
            if (method.isEmpty()) {
                // A reply to one of our requests; the callee's reply to an invite means it rings.
                JSONObject result = json.optJSONObject("result");
                if (result != null && "CALL CREATED".equals(result.optString("message"))) {
                    Call call = calls.get(result.optString("callID"));
                    if (call != null) {
                        request(call.caller.sessid, "verto.ringing", new JSONObject().put("callID", call.callId));
                    }
                }
            } else if (params == null) {
                error(conn, id, -32602, "Invalid params");
            } else if (method.equals("login")) {
                login(conn, id, params);
            } else if (!sessionOf.containsKey(conn)) {
                error(conn, id, -32000, "Authentication Required");
            } else {
                call(conn, id, method, params, sessionOf.get(conn));
            }
        } catch (JSONException e) {
            error(conn, id, -32700, "Parse error: " + e.getMessage());
        }
    }

    private void login(WebSocket conn, int id, JSONObject params) throws JSONException {
        String user = bareUser(params.optString("rtcUserId"));
        JSONObject auth = params.optJSONObject("srvAuthInfo");
        String password = auth == null ? null : auth.optString("md5");
        if (!accounts.containsKey(user) || !accounts.get(user).equals(password)) {
            error(conn, id, -32000, "Login Incorrect");
            return;
        }
        String sessid = params.optString("sessid");
        if (sessid.isEmpty() || "null".equals(sessid)) {
            sessid = UUID.randomUUID().toString();
        }
        sessionOf.put(conn, sessid);
        socketOf.put(sessid, conn);
        userOf.put(sessid, user);
        sessionOfUser.put(user, sessid);
        reply(conn, id, new JSONObject().put("message", "logged in").put("sessid", sessid));
        for (Call call : calls.values()) {
            if (call.answered && (call.caller.sessid.equals(sessid) || call.callee.sessid.equals(sessid))) {
                request(sessid, "verto.attach", new JSONObject().put("callID", call.callId)
                        .put("sdp", call.other(sessid).sdp));
            }
        }
    }

    private void call(WebSocket conn, int id, String method, JSONObject params, String sessid) throws JSONException {
        JSONObject dialog = params.optJSONObject("dialogParams");
        String callId = dialog == null ? params.optString("callID") : dialog.optString("callID");
        Call call = calls.get(callId);
        if (method.equals("verto.invite")) {
            String callee = dialog == null ? "" : bareUser(dialog.optString("destination_number"));
            String calleeSessid = sessionOfUser.get(callee);
            if (calleeSessid == null || !socketOf.containsKey(calleeSessid)) {
                error(conn, id, -32002, "NO_USER_RESPONSE: " + callee + " is not logged in");
                return;
            }
            call = new Call(callId, new Leg(sessid, userOf.get(sessid), params.optString("sdp")),
                    new Leg(calleeSessid, callee, null));
            calls.put(callId, call);
            reply(conn, id, new JSONObject().put("message", "CALL CREATED").put("callID", callId)
                    .put("sessid", sessid));
            request(calleeSessid, "verto.invite", new JSONObject().put("callID", callId)
                    .put("sdp", call.caller.sdp)
                    .put("caller_id_number", call.caller.user)
                    .put("callee_id_number", callee)
                    .put("withVideo", String.valueOf(call.caller.sdp.contains("m=video 9"))));
            return;
        }
        if (call == null || !call.caller.sessid.equals(sessid) && !call.callee.sessid.equals(sessid)) {
            error(conn, id, -32002, "CALL DOES NOT EXIST");
            return;
        }
        Leg other = call.other(sessid);
        Leg self = other == call.caller ? call.callee : call.caller;
        switch (method) {
            case "verto.answer":
                self.sdp = params.optString("sdp");
                call.answered = true;
                reply(conn, id, new JSONObject().put("method", method).put("sessid", sessid));
                request(other.sessid, method, new JSONObject().put("callID", callId).put("sdp", self.sdp));
                break;
            case "verto.attach":
                self.sdp = params.optString("sdp");
                reply(conn, id, new JSONObject().put("method", method).put("sessid", sessid));
                break;
            case "verto.bye":
                calls.remove(callId);
                reply(conn, id, new JSONObject().put("message", "CALL ENDED").put("callID", callId)
                        .put("sessid", sessid));
                request(other.sessid, method, new JSONObject().put("callID", callId)
                        .put("cause", params.optString("cause", "NORMAL_CLEARING"))
                        .put("causeCode", params.optInt("causeCode", 16)));
                break;
            case "verto.info":
                reply(conn, id, new JSONObject().put("message", "SENT").put("sessid", sessid));
                request(other.sessid, method, new JSONObject().put("callID", callId)
                        .put("dtmf", params.optString("dtmf")));
                break;
            case "verto.modify": {
                String action = params.optString("action");
                if (!action.equals("hold") && !action.equals("unhold")) {
                    error(conn, id, -32602, "UNSUPPORTED ACTION " + action);
                    return;
                }
                reply(conn, id, new JSONObject().put("action", action).put("callID", callId)
                        .put("holdState", action.equals("hold") ? "held" : "active").put("sessid", sessid));
                break;
            }
            default:
                error(conn, id, -32601, "METHOD NOT FOUND " + method);
        }
    }

    private static void reply(WebSocket conn, int id, JSONObject result) throws JSONException {
        conn.send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString());
    }

    private static void error(WebSocket conn, int id, int code, String message) {
        try {
            conn.send(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                    .put("error", new JSONObject().put("code", code).put("message", message)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a request to a session; a session whose socket is away misses it. */
    private void request(String sessid, String method, JSONObject params) throws JSONException {
        WebSocket conn = socketOf.get(sessid);
        if (conn != null && conn.isOpen()) {
            conn.send(new JSONObject().put("jsonrpc", "2.0").put("id", nextId++).put("method", method)
                    .put("params", params).toString());
        }
    }
}
