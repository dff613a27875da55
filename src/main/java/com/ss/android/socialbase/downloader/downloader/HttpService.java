package com.ss.android.socialbase.downloader.downloader;

/** A task-specific HTTP service kept with the task. */
public interface HttpService {
}
