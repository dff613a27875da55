/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
