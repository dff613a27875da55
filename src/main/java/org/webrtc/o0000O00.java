package org.webrtc;

/**
 * Holds the one EglBase that the local and remote renderers and the capture thread share.
 */
public final class o0000O00 {
    private static EglBase eglBase;

    private o0000O00() {
    }

    public static synchronized EglBase OooO0O0() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }
}
