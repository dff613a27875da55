/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView: with no frames to draw it shows nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, Object rendererEvents) {
    }

    public void release() {
    }
}
