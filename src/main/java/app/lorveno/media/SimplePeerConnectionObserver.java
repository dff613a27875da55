/*
 * Gives every overridden callback the same behavior: one debug log line naming the event and its
 * argument, under the tag set at construction.
 */
package app.lorveno.media;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * PeerConnection.Observer that only logs each event under its tag; MediaSession overrides the
 * events it acts on.
 */
public class SimplePeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Log tag shared by every callback and fixed for the observer's life.
     */
    private final String tag;

    public SimplePeerConnectionObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(tag, "onIceConnectionChange " + iceConnectionState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(tag, "onIceGatheringChange " + iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // The candidate is written through its toString, so the log line carries whatever the
        // candidate prints.
        Log.d(tag, "onIceCandidate " + iceCandidate);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(tag, "onAddStream " + mediaStream);
    }
}
