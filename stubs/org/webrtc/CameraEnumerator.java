/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

import java.util.List;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    VideoCapturer createCapturer(String deviceName, Object eventsHandler);

    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);
}
