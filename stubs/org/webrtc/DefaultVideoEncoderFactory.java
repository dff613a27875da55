/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
