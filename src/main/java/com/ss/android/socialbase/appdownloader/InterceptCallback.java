/*
 * Handed to an InstallInterceptor; calling proceed lets the install continue.
 */
package com.ss.android.socialbase.appdownloader;

public interface InterceptCallback {
    void proceed();
}
