package com.huawei.hms.common;

/**
 * Stand-in for the Huawei HMS SDK (not served): a failed HMS call and its status code.
 */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
