package com.huawei.hms.push;

/**
 * Stand-in for the Huawei HMS SDK (not served): a pushed message and its data.
 */
public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + data + "}";
    }
}
