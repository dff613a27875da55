/* Stand-in for the WebRTC library (org.webrtc), whose native engine does not load on a JVM: only the members the app calls. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Negotiates like a peer connection but carries no media. Offers and answers are written from the
 * local streams and the codecs below; an answer keeps the offered payload types of those codecs.
 * Setting the local description gathers one loopback host candidate per media section, and once
 * both descriptions are set the connection reports itself connected and hands on the remote
 * stream. Observers are called on the calling thread.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    /**
     * Carries no server URLs or credentials here, unlike the real class, and nothing in this stub
     * reads it.
     */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public boolean disableIpv6;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    /** The codecs this engine knows, by media kind, with the payload types it offers them under. */
    private static final String[][] CODECS = {
            {"audio", "111", "opus/48000/2"},
            {"audio", "103", "ISAC/16000"},
            {"audio", "126", "telephone-event/8000"},
            {"video", "96", "VP8/90000"},
    };

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final String sessionId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * The constraints argument is ignored here, so options such as OfferToReceiveVideo have no
     * effect, whereas the real library reads them.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (String kind : new String[]{"audio", "video"}) {
            List<String[]> offered = new ArrayList<>();
            for (String[] codec : CODECS) {
                if (codec[0].equals(kind)) {
                    offered.add(new String[]{codec[1], codec[2]});
                }
            }
            if (hasTrack(kind)) {
                section(sdp, kind, offered, "sendrecv");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer");
            return;
        }
        StringBuilder sdp = header();
        String kind = null;
        List<String[]> accepted = new ArrayList<>();
        for (String line : (remoteDescription.description + "\r\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    section(sdp, kind, accepted, hasTrack(kind) ? "sendrecv" : "recvonly");
                }
                kind = line.substring(2).split(" ")[0];
                accepted = new ArrayList<>();
            } else if (kind != null && line.startsWith("a=rtpmap:")) {
                String[] rtpmap = line.substring("a=rtpmap:".length()).split(" ", 2);
                for (String[] codec : CODECS) {
                    if (codec[0].equals(kind) && rtpmap.length == 2
                            && codec[2].toLowerCase(Locale.ROOT).startsWith(rtpmap[1].split("/")[0].toLowerCase(Locale.ROOT) + "/")) {
                        accepted.add(new String[]{rtpmap[0], codec[2]});
                    }
                }
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    /**
     * Any description is stored as given, without the parsing and checks by which the real library
     * rejects malformed SDP or a description set out of order.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        StringBuilder gathered = new StringBuilder();
        int index = -1;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=") && index >= 0) {
                gathered.append(candidate(index));
            }
            if (line.startsWith("m=")) {
                index++;
            }
            gathered.append(line).append("\r\n");
        }
        if (index >= 0) {
            gathered.append(candidate(index));
        }
        localDescription = new SessionDescription(sdp.type, gathered.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectWhenNegotiated();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only the leading v=0 is checked here; the real library parses the whole description and
        // fails on bad syntax or unsupported content.
        if (closed || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure(closed ? "closed" : "not a session description");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        connectWhenNegotiated();
    }

    public void close() {
        if (!closed) {
            closed = true;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }

    public void dispose() {
        close();
    }

    private boolean hasTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    /** One media section; a kind with no codec in common is refused with port 0. */
    private static void section(StringBuilder sdp, String kind, List<String[]> codecs, String direction) {
        // These sections lack the a=mid, a=ice-ufrag and a=fingerprint lines that the real library
        // writes, so a real endpoint would not accept them.
        sdp.append("m=").append(kind).append(codecs.isEmpty() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
        for (String[] codec : codecs) {
            sdp.append(' ').append(codec[0]);
        }
        sdp.append("\r\nc=IN IP4 0.0.0.0\r\n");
        for (String[] codec : codecs) {
            sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
        }
        sdp.append("a=").append(direction).append("\r\n");
    }

    private String candidate(int index) {
        IceCandidate candidate = new IceCandidate(String.valueOf(index), index,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (9000 + index) + " typ host");
        observer.onIceCandidate(candidate);
        return "a=" + candidate.sdp + "\r\n";
    }

    private void connectWhenNegotiated() {
        if (!connected && localDescription != null && remoteDescription != null) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            MediaStream remote = new MediaStream("remote");
            if (remoteDescription.description.contains("m=video 9")) {
                remote.addTrack(new VideoTrack("remote-video"));
            }
            if (remoteDescription.description.contains("m=audio")) {
                remote.addTrack(new AudioTrack("remote-audio"));
            }
            observer.onAddStream(remote);
        }
    }
}
