package app.lorveno.call;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * The other party of a call in the tests: a second verto client on its own socket that logs in to
 * the call server, answers and sends requests as raw JSON-RPC and keeps what the server sends it.
 */
public class VertoPeer extends WebSocketListener {
    public static final String SDP = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 109 101\r\na=rtpmap:109 opus/48000/2\r\na=rtpmap:101 telephone-event/8000\r\n";

    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final WebSocket socket;
    private final String sessid = "peer-session";
    private int id = 1;

    public VertoPeer(String url, String user, String password) throws Exception {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
        send("login", new JSONObject().put("rtcUserId", "fymp+" + user).put("sessid", sessid)
                .put("srvAuthInfo", new JSONObject().put("md5", password)));
        await("logged in");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            if ("verto.invite".equals(json.optString("method"))) {
                // Acknowledged as CallClient does, so the caller hears ringback.
                socket.send(new JSONObject().put("id", json.getInt("id")).put("result", new JSONObject()
                        .put("message", "CALL CREATED").put("callID", json.getJSONObject("params").getString("callID"))).toString());
            }
            received.add(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the next message whose method, or result message, is the given one. */
    public JSONObject await(String methodOrMessage) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        JSONObject json;
        while ((json = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            JSONObject result = json.optJSONObject("result");
            if (methodOrMessage.equals(json.optString("method"))
                    || result != null && methodOrMessage.equals(result.optString("message"))) {
                return json;
            }
        }
        throw new AssertionError("no " + methodOrMessage);
    }

    public void send(String method, JSONObject params) throws Exception {
        socket.send(new JSONObject().put("jsonrpc", "2.0").put("id", id++).put("method", method)
                .put("params", params).toString());
    }

    /** A verto.invite to the callee, or with callee null a verto.answer or verto.bye of the call. */
    public void call(String method, String callId, String callee) throws Exception {
        send(method, new JSONObject().put("sdp", SDP).put("sessid", sessid)
                .put("cause", "NORMAL_CLEARING").put("causeCode", 16)
                .put("dialogParams", new JSONObject().put("callID", callId).put("destination_number", "fymp+" + callee)));
    }

    public void close() {
        socket.close(1000, null);
    }
}
