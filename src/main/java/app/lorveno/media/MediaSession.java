/*
 * Runs one WebRTC audio and video call for an Android screen: the constructor builds the factory,
 * a local stream holding an audio track, and the ICE configuration, and camera video plus two
 * renderers are added on demand. startMedia takes the offering side and acceptSdp the answering
 * side. Both recreate the peer connection, and the finished local SDP reaches the MediaListener,
 * filtered to a few codecs, only after ICE gathering completes. The peer's reply comes in through
 * setRemoteSdp or applyAnswer. swapViews and switchCamera change the display and camera during a
 * call, and release frees everything, including the factory the constructor built.
 */
package app.lorveno.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.EglBaseHolder;

public class MediaSession {

    private final String TAG = "WebRtcClient";
    private VideoCapturer videoCapturer;
    private ViewGroup localContainer, remoteContainer;
    private SurfaceViewRenderer localRenderer, remoteRenderer;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoTrack localVideoTrack, remoteVideoTrack;
    private Context context;
    /**
     * swapped is true while localContainer shows the remote renderer and remoteContainer the local
     * one; frontFacing records the camera direction last asked for.
     */
    private boolean swapped, frontFacing;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private MediaListener listener;
    private MediaStream localStream;
    /**
     * Built once in the constructor and reused by every peer connection that createPeerConnection
     * makes.
     */
    private PeerConnection.RTCConfiguration rtcConfig;
    private AudioTrack localAudioTrack;
    private AudioSource audioSource;

    /**
     * Either container may be null, as for a voice call; then no camera or video views are ever
     * created, because createLocalViews needs both containers.
     */
    public MediaSession(Context context, ViewGroup localContainer, ViewGroup remoteContainer) {
        this.context = context;
        frontFacing = true;
        swapped = false;
        this.localContainer = localContainer;
        this.remoteContainer = remoteContainer;

        // Containers are emptied so that only this session's renderers end up in them.
        if (this.localContainer != null) {
            this.localContainer.removeAllViews();
        }
        if (this.remoteContainer != null) {
            this.remoteContainer.removeAllViews();
        }

        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder(this.context).createInitializationOptions();

        // The global initialize call has to run before the builder below creates the factory.
        PeerConnectionFactory.initialize(initOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // No EGL context is passed, and the two flags turn on the Intel VP8 encoder and H.264 High
        // Profile.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                new DefaultVideoEncoderFactory(
                        null,
                        true,
                        true);

        DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                new DefaultVideoDecoderFactory(null);
        factory = PeerConnectionFactory.builder().setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        // Audio is set up for every session here; a video track joins localStream only in
        // createLocalViews.
        audioSource = factory.createAudioSource(new MediaConstraints());

        localAudioTrack = factory.createAudioTrack("1000", audioSource);

        localStream = factory.createLocalMediaStream("mediaStream");

        localStream.addTrack(localAudioTrack);

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // The ICE server list is empty, so only host candidates are gathered, further limited to
        // UDP over IPv4; GATHER_ONCE lets gathering reach COMPLETE, which is what triggers
        // onLocalSdp.
        rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.disableIpv6 = true;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
    }

    /**
     * Camera2 is used when the device supports it, otherwise Camera1, whose true flag makes it
     * capture to a texture.
     */
    private CameraEnumerator createCameraEnumerator() {
        return Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator(true);
    }

    private void createPeerConnection() {
        // An existing connection is detached from localStream, closed and disposed first, so each
        // offer or answer starts on a fresh connection.
        if (peerConnection != null) {
            peerConnection.removeStream(localStream);
            peerConnection.close();
            peerConnection.dispose();
        }

        peerConnection = factory.createPeerConnection(rtcConfig, new SimplePeerConnectionObserver("WebRtcClient Local Connection") {
            @Override
            public void onAddStream(MediaStream stream) {
                super.onAddStream(stream);
                // The first video track of the remote stream is shown; an audio-only stream leaves
                // remoteVideoTrack as it was, and with no remote renderer nothing is attached.
                if (!stream.videoTracks.isEmpty()) {
                    remoteVideoTrack = stream.videoTracks.get(0);
                }
                if (remoteRenderer != null && remoteVideoTrack != null) {
                    Log.d(TAG, "#### receive remote video ####");
                    remoteVideoTrack.addSink(remoteRenderer);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                // Candidates are only logged, not sent one by one; they reach the peer inside the
                // complete SDP handed over on COMPLETE.
                super.onIceCandidate(iceCandidate);
                Log.d(TAG, "onIceCandidate");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                super.onIceConnectionChange(iceConnectionState);
                // DISCONNECTED and FAILED are reported through the same callback.
                if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED ||
                        iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    listener.onIceDisconnected();
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                super.onIceGatheringChange(iceGatheringState);
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                    // By now the local description holds every gathered candidate; it is filtered
                    // before it leaves, just as offers received in acceptSdp are.
                    String newSdp = peerConnection.getLocalDescription().description;
                    Log.d(TAG + " Get SDP ", newSdp);
                    listener.onLocalSdp(filterSdp(newSdp));
                }
            }
        });
    }

    // Keeps only opus, telephone-event and VP8/VP9/H264 rtpmap lines, forces mono opus
    // and limits the m=audio payload list and fmtp lines to opus and telephone-event.
    private String filterSdp(String inputSdp) {
        // First pass: rtpmap lines of other codecs are dropped, opus and telephone-event payload
        // numbers are collected in order, and the opus fmtp line gets ;stereo=0. For a=rtpmap:111
        // opus/48000/2 the number is 111, so a later a=fmtp:111 minptime=10 becomes a=fmtp:111
        // minptime=10;stereo=0.
        StringBuilder nSdp = new StringBuilder();
        String[] arrString = inputSdp.split("\r\n");
        ArrayList<String> newPayLoadType = new ArrayList<>();
        String fmtpOpusNumber = "";
        for (String string : arrString) {
            if (string.toLowerCase().contains("rtpmap")) {
                if ((string.toLowerCase().contains("telephone-event")) ||
                        (string.toLowerCase().contains("opus")) ||
                        (string.toLowerCase().contains("vp8")) ||
                        (string.toLowerCase().contains("vp9")) ||
                        (string.toLowerCase().contains("h264"))) {
                    nSdp.append(string);
                    nSdp.append("\r\n");
                    if ((string.toLowerCase().contains("telephone-event")) ||
                            (string.toLowerCase().contains("opus"))) {
                        // The payload number is the text between a=rtpmap: and the first space.
                        newPayLoadType.add(string.substring(string.indexOf("a=rtpmap:") + 9, string.indexOf(" ")));
                    }
                }
                if (string.toLowerCase().contains("opus")) {
                    // The offset 9 counts from the start of the line, so this agrees with the line
                    // above when the line begins with a=rtpmap:; if several opus lines appear, the
                    // last one wins.
                    fmtpOpusNumber = string.substring(9, string.indexOf(" "));
                }
            } else {
                // An fmtp line is marked only when it comes after its rtpmap line, since
                // fmtpOpusNumber is known only from then on.
                if (!fmtpOpusNumber.equals("") && string.toLowerCase().contains("a=fmtp:" + fmtpOpusNumber)) {
                    string += ";stereo=0";
                }
                nSdp.append(string);
                nSdp.append("\r\n");
            }
        }

        StringBuilder newSdp = new StringBuilder();
        // Second pass: each m=audio line keeps its media, port and protocol and then lists only
        // the collected payloads, e.g. m=audio 9 UDP/TLS/RTP/SAVPF 111 103 126 becomes m=audio 9
        // UDP/TLS/RTP/SAVPF 111 126 when 111 is opus and 126 telephone-event.
        String[] arrSdp = nSdp.toString().split("\r\n");
        for (String string :
                arrSdp) {
            if (string.toLowerCase().contains("m=audio")) {
                String[] firstSplit = string.split(" ");

                StringBuilder tNewString = new StringBuilder();
                tNewString.append(firstSplit[0]);
                tNewString.append(" ");
                tNewString.append(firstSplit[1]);
                tNewString.append(" ");
                tNewString.append(firstSplit[2]);
                for (String firstString :
                        newPayLoadType) {
                    tNewString.append(" ");
                    tNewString.append(firstString);
                }

                newSdp.append(tNewString.toString());
                newSdp.append("\r\n");
            } else if (string.toLowerCase().contains("a=fmtp")) {
                for (String fString :
                        newPayLoadType) {
                    if (string.toLowerCase().contains("a=fmtp:" + fString)) {
                        newSdp.append(string);
                        newSdp.append("\r\n");
                    }
                }
            } else {
                // All other lines, m=video included, pass through unchanged.
                newSdp.append(string);
                newSdp.append("\r\n");
            }

        }
        Log.d(TAG + " Get nSDP ", newSdp.toString());
        return newSdp.toString();
    }

    /**
     * Needs videoSource and surfaceTextureHelper already set, since the new capturer is
     * initialized with them; createLocalViews creates both before its first call.
     */
    private void startCamera(CameraEnumerator cameraEnumerator, boolean isFrontFacing) {
        String[] deviceNames = cameraEnumerator.getDeviceNames();

        String cameraName = null;
        Log.d(TAG, "Looking for cameras according isFrontFacing " + isFrontFacing);

        // Use the first camera facing the requested way, with its widest capture format
        int height = 0;
        int width = 0;
        int fps = 0;
        for (String deviceName : deviceNames) {
            boolean isFrontFacingCamara = cameraEnumerator.isFrontFacing(deviceName);
            if (isFrontFacingCamara == isFrontFacing) {
                cameraName = deviceName;
                // Any earlier capturer is disposed before it is replaced, as when switchCamera
                // changes direction.
                if (videoCapturer != null) {
                    videoCapturer.dispose();
                }
                videoCapturer = cameraEnumerator.createCapturer(cameraName, null);

                for (CameraEnumerationAndroid.CaptureFormat cf : cameraEnumerator
                        .getSupportedFormats(cameraName)) {
                    Log.d(TAG, cameraName + " Capture Format: " + cf.toString());
                    // Only a strictly wider format replaces the choice, so among equal widths the
                    // first listed is kept, and height and fps always come from that same format.
                    if (cf.width > width) {
                        width = cf.width;
                        height = cf.height;
                        fps = cf.framerate.max;
                    }
                }
                break;
            }
        }

        // With no camera facing that way, the previous capturer stays in place and no capture is
        // started.
        if (cameraName == null) {
            Log.d(TAG, "No camera found for isFrontFacing " + isFrontFacing);
            return;
        }

        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        videoCapturer.startCapture(width, height, fps);
    }

    /**
     * Does nothing unless both containers exist and no renderer does yet, so the repeated calls
     * from startMedia, acceptSdp and start build the video side only once.
     */
    private void createLocalViews() {
        if (localContainer != null && remoteContainer != null && localRenderer == null && remoteRenderer == null) {
            videoSource = factory.createVideoSource(false);

            localVideoTrack = factory.createVideoTrack("1001", videoSource);
            // The video track joins localStream before any peer connection adds the stream, so
            // offers and answers include video.
            localStream.addTrack(localVideoTrack);

            // Frames are captured into a texture on a thread named CaptureThread, using the same
            // shared EGL context as the renderers.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", EglBaseHolder.getEglBase().getEglBaseContext());

            CameraEnumerator cameraEnumerator = createCameraEnumerator();

            // Starts on the front camera and sets frontFacing to match.
            frontFacing = true;
            startCamera(cameraEnumerator, true);

            // The local renderer is fed by the local track; the remote renderer gets frames only
            // once onAddStream attaches a remote track.
            localRenderer = new SurfaceViewRenderer(context);

            localRenderer.init(EglBaseHolder.getEglBase().getEglBaseContext(), null);

            localVideoTrack.addSink(localRenderer);

            remoteRenderer = new SurfaceViewRenderer(context);

            remoteRenderer.init(EglBaseHolder.getEglBase().getEglBaseContext(), null);


            localRenderer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            remoteRenderer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            localContainer.addView(localRenderer);
            remoteContainer.addView(remoteRenderer);
        }
    }

    /**
     * Each renderer is removed from the container it sits in now, which depends on swapped;
     * swapped is then reset to false.
     */
    private void destroyViews() {
        if (localRenderer != null && remoteRenderer != null) {
            try {
                // stopCapture can throw InterruptedException; the error is logged and teardown
                // goes on.
                videoCapturer.stopCapture();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            final SurfaceViewRenderer inLocal = swapped ? remoteRenderer : localRenderer;
            final SurfaceViewRenderer inRemote = swapped ? localRenderer : remoteRenderer;
            swapped = false;
            // View changes belong on the main thread, so from any other thread the removal is
            // posted there; the renderers are released in either case.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                localContainer.removeView(inLocal);
                remoteContainer.removeView(inRemote);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        localContainer.removeView(inLocal);
                        remoteContainer.removeView(inRemote);
                    }
                });
            }

            localRenderer.release();
            localRenderer = null;
            remoteRenderer.release();
            remoteRenderer = null;
        }
    }

    /**
     * Answering side: the received offer is filtered before it is applied, then an answer is
     * created and set as the local description; that answer reaches the listener only when ICE
     * gathering completes.
     */
    public void acceptSdp(String offerSdp) {
        createLocalViews();
        createPeerConnection();
        peerConnection.addStream(localStream);
        peerConnection.setRemoteDescription(new SimpleSdpObserver("WebRtcClient Local Set Remote"), new SessionDescription(SessionDescription.Type.OFFER, filterSdp(offerSdp)));
        peerConnection.createAnswer(new SimpleSdpObserver("WebRtcClient Local Answer Sdp") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                peerConnection.setLocalDescription(new SimpleSdpObserver("WebRtcClient Local Set Local"), sessionDescription);
            }
        }, new MediaConstraints());
    }

    public void release() {
        // The connection and the views are torn down only when a connection was created; the
        // sources and the factory are freed in any case.
        if (peerConnection != null) {
            if (localVideoTrack != null && localRenderer != null) {
                localVideoTrack.removeSink(localRenderer);
            }
            if (remoteVideoTrack != null && remoteRenderer != null) {
                remoteVideoTrack.removeSink(remoteRenderer);
            }
            peerConnection.removeStream(localStream);
            peerConnection.close();
            destroyViews();
            peerConnection.dispose();
        }
        if (videoCapturer != null) {
            videoCapturer.dispose();
        }
        if (videoSource != null) {
            videoSource.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        // The audio source and the factory come from the constructor, so they need no null check;
        // the factory goes last, after everything made from it.
        audioSource.dispose();
        factory.dispose();
    }

    /**
     * Toggles which container shows which renderer; e.g. with swapped false, localContainer gets
     * the remote renderer, remoteContainer the local one, and swapped becomes true. It does
     * nothing before the views exist.
     */
    public void swapViews() {
        if (localContainer != null && remoteContainer != null &&
                localRenderer != null && remoteRenderer != null) {
            localContainer.removeAllViews();
            remoteContainer.removeAllViews();
            if (swapped) {
                localContainer.addView(localRenderer);
                remoteContainer.addView(remoteRenderer);
            } else {
                localContainer.addView(remoteRenderer);
                remoteContainer.addView(localRenderer);
            }
            swapped = !swapped;
        }
    }

    /**
     * Offering side: the offer is set as the local description, and the listener receives it,
     * filtered, once ICE gathering completes; the peer's reply then goes to setRemoteSdp or
     * applyAnswer.
     */
    public void startMedia() {
        createLocalViews();
        createPeerConnection();
        peerConnection.addStream(localStream);
        peerConnection.createOffer(new SimpleSdpObserver("WebRtcClient local offer sdp") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                peerConnection.setLocalDescription(new SimpleSdpObserver("WebRtcClient local set local"), sessionDescription);
            }
        }, new MediaConstraints());
    }

    /**
     * Needs startMedia() first so peerConnection exists; unlike offers, this SDP is not filtered.
     */
    public void setRemoteSdp(String sdp) {
        Log.d(TAG, "receive remote sdp as pre-answer");
        peerConnection.setRemoteDescription(new SimpleSdpObserver("WebRtcClient Local Set Remote Pre"), new SessionDescription(SessionDescription.Type.PRANSWER, sdp));
    }

    /**
     * Final answer to the offer made in startMedia, applied unfiltered; it may follow a pre-answer
     * passed to setRemoteSdp.
     */
    public void applyAnswer(String sdp) {
        Log.d(TAG, "receive remote sdp as answer");
        peerConnection.setRemoteDescription(new SimpleSdpObserver("WebRtcClient Local Set Remote"), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * Shows the local and remote video once both containers are given; a voice call, or views
     * that exist already, leave it unchanged.
     */
    public void start() {
        createLocalViews();
    }

    /**
     * Mute stops the local audio track from sending; the call and its SDP stay as they are.
     */
    public void setMuted(boolean mute) {
        localAudioTrack.setEnabled(!mute);
    }

    /**
     * Must be called before startMedia or acceptSdp, because the connection callbacks call the
     * listener directly.
     */
    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only once the views exist and the requested direction differs; the running capture is
     * stopped, and startCamera builds a capturer for the other direction from a fresh enumerator.
     */
    public void switchCamera(boolean isFrontFacing) {
        if (localContainer != null && remoteContainer != null &&
                localRenderer != null && remoteRenderer != null) {
            if (this.frontFacing != isFrontFacing) {
                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                CameraEnumerator cameraEnumerator = createCameraEnumerator();

                startCamera(cameraEnumerator, isFrontFacing);

                // frontFacing is updated even when startCamera found no camera facing that way, in
                // which case no capture is running.
                this.frontFacing = isFrontFacing;
            }
        }

    }

    /**
     * onLocalSdp receives the filtered local SDP with all its candidates inside; onIceDisconnected
     * fires on both DISCONNECTED and FAILED.
     */
    public interface MediaListener {
        void onLocalSdp(String sdp);

        void onIceDisconnected();
    }
}
