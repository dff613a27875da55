package com.ss.android.socialbase.downloader.impls;

/**
 * The service proxy used for the independent download process. That process runs the same
 * in-process engine, so its proxy behaves as the primary one.
 */
public class SecondaryServiceProxy extends PrimaryServiceProxy {
}
