/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

/** Takes the frames of a capturer; this stand-in captures none, so no members. */
public interface CapturerObserver {
}
