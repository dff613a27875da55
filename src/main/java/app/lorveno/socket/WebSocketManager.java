/*
 * Keeps one process-wide OkHttp WebSocket in static state and forwards its events to a single
 * registered SocketCallback. connect builds the client lazily and opens a socket only when none is
 * current. The nested SocketListener sets the connected flag on open and clears it through
 * handleClosed on closing or failure. After a failure it schedules connect(null), which reuses the
 * last resolved url. Methods and handlers that touch socket lock on the class object. setCallback
 * must run before any connection event, because the listener calls callback without a null check.
 */
package app.lorveno.socket;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;

public class WebSocketManager {

    /**
     * 1000 is the WebSocket normal-closure status code.
     */
    private static final int NORMAL_CLOSE_CODE = 1000;

    private static OkHttpClient client;
    /**
     * The socket this manager currently owns. Null means none is open or opening, which is what
     * lets connect start a new one; listener events from any other socket instance are ignored.
     */
    private static WebSocket socket;
    /**
     * The default target, and afterwards the last URL connect resolved, so connect(null)
     * reconnects to the same place.
     */
    private static String url = "wss://rtc.example:9443";
    /**
     * Becomes true only in onOpen; handleClosed reads it to tell a dropped connection from an
     * attempt that never opened.
     */
    private static boolean connected;
    /**
     * Milliseconds to wait before the next reconnect after a failure; onOpen resets it to 1000.
     */
    private static int retryDelay = 1000;

    private static SocketCallback callback;

    public interface SocketCallback {

        void onMessage(String text) throws JSONException;

        void onConnected();

        void onDisconnected();

        void onConnectFailed();
    }

    /**
     * Listener handlers call this while already holding the class lock, and the nested lock is
     * reentrant. It clears socket so connect can open a new one, then reports onDisconnected if
     * the socket had opened, otherwise onConnectFailed.
     */
    private static void handleClosed() {
        synchronized(WebSocketManager.class) {
            socket = null;
            if (connected) {
                connected = false;
                callback.onDisconnected();
            } else {
                callback.onConnectFailed();
            }
        }
    }

    /**
     * Socket is null afterwards, so the later onClosing for this socket still passes its check and
     * reports the close, unless connect has already installed a newer socket.
     */
    public static synchronized void close() {
        if (socket != null) {
            socket.close(NORMAL_CLOSE_CODE, "Goodbye!");
            socket = null;
        }
    }

    /**
     * Stops the dispatcher's thread pool and drops the client; a later connect builds a fresh
     * client.
     */
    public static synchronized void shutdown() {
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client = null;
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Send message
     */
    public static void send(String message) {
        // Takes the reference under the lock and sends outside it. A message sent while no socket
        // exists is dropped without notice.
        WebSocket current;
        synchronized(WebSocketManager.class) {
            current = socket;
        }
        if (current != null) {
            current.send(message);
        }
    }

    public static void setCallback(SocketCallback callback) {
        WebSocketManager.callback = callback;
    }

    /**
     * connect socket
     */
    public static synchronized void connect(String serverURL) {
        if (client == null) {
            client = new OkHttpClient();
            connected = false;
        }

        // While a socket exists a second connect does nothing, even with a different URL.
        if (socket == null) {
            if (serverURL != null) {
                if (serverURL.contains("wss://") || serverURL.contains("ws://")) {
                    url = serverURL;
                } else {
                    url = "wss://" + serverURL;
                }
            }
            Request request = new Request.Builder().url(url).build();
            SocketListener socketListener = new SocketListener();

            connected = false;
            // newWebSocket returns at once; the handshake runs asynchronously and its outcome
            // reaches SocketListener.
            socket = client.newWebSocket(request, socketListener);
        }
    }

    public static class SocketListener extends WebSocketListener {
        private static final String TAG = "EchoWebSocketListener";

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close frame with a normal close before reporting the disconnect.
            webSocket.close(NORMAL_CLOSE_CODE, null);
            Log.i(TAG, "Closing: " + code + " " + reason);
            synchronized(WebSocketManager.class) {
                // Events from a socket that has been replaced are ignored. A null socket, left by
                // close(), still counts as this one.
                if (socket != null && socket != webSocket) {
                    return;
                }
                handleClosed();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            t.printStackTrace();
            Log.i(TAG, "Failure!!! reason is " + t.getMessage());
            synchronized(WebSocketManager.class) {
                if (socket != null && socket != webSocket) {
                    return;
                }
                handleClosed();
            }

            // A new one-shot Timer thread is created per failure; cancelling it inside run lets
            // that thread end after the reconnect call.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    WebSocketManager.connect(null);
                }
            }, retryDelay);

            // Reconnect with a doubling delay, capped at 32 seconds
            if (retryDelay < 32000) {
                // Trace: delays used are 1000, 2000, 4000, 8000, 16000, then 32000; at 32000 the
                // else branch keeps it at 32000.
                retryDelay = retryDelay * 2;
            } else {
                retryDelay = 32000;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.i(TAG, "Receiving: " + text);
            try {
                // Only JSONException from the callback is caught and printed; other exceptions
                // propagate into OkHttp's listener thread.
                callback.onMessage(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged as hex and never reach the callback.
            Log.i(TAG, "Receiving:" + bytes.hex());
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "Closed: " + code + " " + reason);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.i(TAG, "onOpen: " + response.message());
            // connected is set outside the class lock, before the callback runs.
            connected = true;
            retryDelay = 1000;
            callback.onConnected();
        }
    }
}
