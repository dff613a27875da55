package com.ss.android.socialbase.downloader.downloader;

/** A network request handler that a host app may set as the default. */
public interface RequestHandler {
}
