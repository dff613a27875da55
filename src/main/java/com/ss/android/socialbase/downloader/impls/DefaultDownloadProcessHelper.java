package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadProcessHelper;

/** The process helper used when the config brings none; it adds no behaviour. */
public class DefaultDownloadProcessHelper implements DownloadProcessHelper {
}
