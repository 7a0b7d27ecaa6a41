// Stand-in for the WebRTC Android library (org.webrtc), which has no build that runs on the JVM:
// only the members this project calls, with plain behaviour that lets its code run.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers an offer with the offer's own media lines. Once both descriptions are set it reports a
 * host candidate, ICE CONNECTED, and one remote stream for each stream the offer carries, whose
 * video tracks send frames.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<VideoSource> remoteSources = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * Reports success at once on the caller's thread and always moves to HAVE_REMOTE_OFFER,
     * whatever the type; in the library the observer is called asynchronously, and an answer leads
     * to STABLE.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /**
     * Always reports STABLE, even for an offer, which the library puts in HAVE_LOCAL_OFFER.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        observer.onSignalingChange(SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /**
     * The answer is built synchronously from the offer's lines alone: constraints are ignored and
     * no codecs are negotiated, unlike the library.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int index = 0;
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] media = line.substring(2).split(" ", 4);
                answer.append("m=").append(media[0]).append(" 9 UDP/TLS/RTP/SAVPF")
                        .append(media.length > 3 ? " " + media[3] : "").append("\r\nc=IN IP4 0.0.0.0\r\n");
                index++;
            } else if (line.startsWith("a=mid:")) {
                answer.append(line).append("\r\n");
            } else if (line.equals("a=sendonly")) {
                answer.append("a=recvonly\r\n");
            } else if (line.equals("a=recvonly")) {
                answer.append("a=sendonly\r\n");
            } else if (line.equals("a=sendrecv")) {
                answer.append(line).append("\r\n");
            }
        }
        if (index == 0) {
            sdpObserver.onCreateFailure("The offer has no media");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && remoteCandidates.add(candidate);
    }

    public void dispose() {
        for (VideoSource source : remoteSources) {
            source.stopFeed();
        }
        remoteSources.clear();
        localStreams.clear();
    }

    /**
     * The library gathers after the local description and connects only after checks succeed. This
     * stub instead fires gathering, one loopback candidate and CONNECTED at once when both
     * descriptions are set, and repeats them with new streams on each later set.
     */
    private void connectIfReady() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + System.identityHashCode(this) % 16384) + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (MediaStream stream : remoteStreams()) {
            observer.onAddStream(stream);
        }
    }

    /** One stream for each msid that the offer sends, with a track for each of its media lines. */
    private List<MediaStream> remoteStreams() {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = null;
        String streamId = null;
        List<String[]> media = new ArrayList<>();
        for (String line : (remoteDescription.description + "\r\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null && streamId != null) {
                    media.add(new String[] {kind, streamId});
                }
                kind = line.substring(2).split(" ")[0];
                streamId = null;
            } else if (line.startsWith("a=msid:")) {
                streamId = line.substring(7).split(" ")[0];
            }
        }
        for (String[] m : media) {
            MediaStream stream = streams.get(m[1]);
            if (stream == null) {
                stream = new MediaStream(m[1]);
                streams.put(m[1], stream);
            }
            if (m[0].equals("audio")) {
                stream.addTrack(new AudioTrack(m[1] + "_audio"));
            } else if (m[0].equals("video")) {
                VideoSource source = new VideoSource();
                remoteSources.add(source);
                stream.addTrack(new VideoTrack(m[1] + "_video", source));
                source.startFeed(640, 480, 15);
            }
        }
        return new ArrayList<>(streams.values());
    }
}
