package com.ss.android.socialbase.downloader.exception;

/** What a chunk runnable does after its controller handled a failed attempt. */
public enum RetryAction {
    CONTINUE, RETURN
}
