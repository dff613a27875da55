package com.ss.android.downloadlib;

import downloader.aidl.depend.DownloadListener;

/**
 * Stand-in (the ad SDK is not part of this build).
 * The downloader's default monitor when the host gives none. Monitoring only records, and the ad
 * SDK's monitor is not part of this build, so it hears nothing.
 */
public class DefaultDownloadHandler implements DownloadListener {
}
