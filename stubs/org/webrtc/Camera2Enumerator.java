/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

import android.content.Context;

/** This stand-in has only the Camera1 path, which Camera2Enumerator shares. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
