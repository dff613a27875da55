/*
 * A single completion hook with no arguments; its callers decide when it fires.
 */
package com.ss.android.downloadlib.guide.install;

public interface InstallGuideCallback {
    void onComplete();
}
