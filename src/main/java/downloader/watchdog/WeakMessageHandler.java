/*
 * Passes each message handled on the given looper's thread to a callback reached only through a
 * weak reference, so the handler does not keep the callback alive; once the callback is collected,
 * or the message is null, messages are dropped.
 */
package downloader.watchdog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakMessageHandler extends Handler {

    private final WeakReference<MessageCallback> listenerRef;

    public WeakMessageHandler(Looper looper, MessageCallback callback) {
        super(looper);
        listenerRef = new WeakReference<>(callback);
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        MessageCallback listener = listenerRef.get();
        if (listener != null && msg != null) {
            listener.onMessage(msg);
        }
    }

    public interface MessageCallback {

        void onMessage(Message msg);
    }
}
