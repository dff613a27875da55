package evdador.sdk.tnc.core.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that passes each message to its callback on the given looper.
 */
public class RefreshHandler extends Handler {
    public interface MessageCallback {
        void handleMessage(Message msg);
    }

    private final MessageCallback callback;

    public RefreshHandler(Looper looper, MessageCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        callback.handleMessage(msg);
    }
}
