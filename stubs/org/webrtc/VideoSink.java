/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

/** Receives the frames of a video track; this stand-in has no frames, so no members. */
public interface VideoSink {
}
