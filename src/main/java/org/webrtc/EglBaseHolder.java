package org.webrtc;

/**
 * Holds the one EglBase that the local and remote renderers and the capture thread share.
 */
public final class EglBaseHolder {
    private static EglBase eglBase;

    private EglBaseHolder() {
    }

    public static synchronized EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }
}
