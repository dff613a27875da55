package com.ss.android.downloadlib.clean.space;

/** Kept for a download while the clean-space dialog is up, under the download's URL. */
public interface CleanSpaceCallback {
}
