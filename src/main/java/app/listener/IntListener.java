package app.listener;

/**
 int 值回调
 */
public interface IntListener {
    /**
     * Receives one int per event. The sender decides what the value means.
     */
    void onEvent(int value);
}
