package com.pririvan.clocall.http;

/**
 * A failed request: no answer, an HTTP error, or an answer whose ResultVO is not a success. The
 * message is the server's resultMsg where it gave one.
 */
public class ApiException2 extends Exception {
    public ApiException2(String message) {
        super(message);
    }
}
