package com.pririvan.clocall.http;

/**
 * Answer of one request, on the main thread: onStart, then onSuccess or onError, then onFinish.
 */
public class StringCallback {
    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onError(ApiException2 e) {
    }

    public void onFinish() {
    }
}
