package app.lorveno.media;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver that only logs each result under its tag; MediaSession overrides onCreateSuccess
 * where it goes on with the description.
 */
public class SimpleSdpObserver implements SdpObserver {

    private final String tag;

    public SimpleSdpObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(tag, "onCreateSuccess " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(tag, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(tag, "onSetFailure " + error);
    }
}
