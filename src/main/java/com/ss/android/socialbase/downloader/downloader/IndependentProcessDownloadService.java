package com.ss.android.socialbase.downloader.downloader;

import com.ss.android.socialbase.downloader.impls.DownloadHandleService;

/**
 * The download service run in the ":downloader" process in independent-process mode; there it
 * hosts the same in-process engine as the main process's service.
 */
public class IndependentProcessDownloadService extends DownloadHandleService {
}
