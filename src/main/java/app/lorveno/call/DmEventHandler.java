/*
 * Routes Android Handler messages to per-event callbacks by their what value, casting msg.obj to
 * the type each callback expects. Messages are handled on the Looper given to the constructor, so
 * every callback runs on that Looper's thread. The default callbacks only log, and subclasses
 * override the ones they need.
 */
package app.lorveno.call;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Base handler that dispatches call events to overridable callbacks.
 */

abstract public class DmEventHandler extends Handler {
    private String logTag = "DmEventHandler";

    public DmEventHandler(Looper looper) {
        super(looper);
    }

    public void onCallStateChange(CallClient.CallState callState) {
        Log.d(logTag, "onCallStateChange " + callState.toString());
    }

    public void onConnectionChange(CallClient.ConnectionState connectionState) {
        Log.d(logTag, "onConnectionChange " + connectionState.toString());
    }

    public void onDtmfSent(String message) {
        Log.d(logTag, "onDtmfSent " + message);
    }

    /**
     * msg.obj must be a non-null DialError, because getDmError is called on it before the message
     * is read.
     */
    public void onError(DialError dmError) {
        Log.d(logTag, "onError" + dmError.getDmError().getMessage());
    }

    public void onIncomingVideoCall(String message) {
        Log.d(logTag, "onIncomingVideoCall " + message);
    }

    public void onIncomingCall(String message) {
        Log.d(logTag, "onIncomingCall " + message);
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 3 through 8 each map to one callback, and the sender must put an object of the
        // matching type in obj or the cast throws ClassCastException. For example, what 5 needs a
        // CallClient.CallState. Any other value, including 0 to 2, is only logged.
        switch (msg.what) {
            case 3:
                onIncomingVideoCall((String) msg.obj);
                break;
            case 4:
                onIncomingCall((String) msg.obj);
                break;
            case 5:
                onCallStateChange((CallClient.CallState) msg.obj);
                break;
            case 6:
                onDtmfSent((String) msg.obj);
                break;
            case 7:
                onConnectionChange((CallClient.ConnectionState) msg.obj);
                break;
            case 8:
                onError((DialError) msg.obj);
                break;
            default:
                Log.d(logTag, "unknown message");
        }
    }

}
