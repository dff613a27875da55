/*
 * Single-method test of whether an implementation can handle an Intent.
 */
package downloader.aidl.depend;

import android.content.Intent;

public interface IntentChecker {
    boolean canHandle(Intent intent);
}
