/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Nothing native is held here, so there is nothing to free. */
    public void dispose() {
    }
}
