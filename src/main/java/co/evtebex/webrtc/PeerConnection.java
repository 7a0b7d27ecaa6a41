/*
 * Wraps one native WebRTC peer for a single stream and answers the remote offers it is given. The
 * peer is either a local audio peer or one carrying a supplied video stream. Public calls only
 * queue work on the executor, and most library callbacks hop back onto it before touching the peer
 * or listener. The answer runs through setRemoteDescription, createAnswer and setLocalDescription
 * via the shared SDP observer, and ends in onLocalSDP. ICE candidates, new remote streams and
 * connection changes go to the Events listener under the stream name.
 */
package co.evtebex.webrtc;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class PeerConnection {
	private static final String TAG = "PeerConnection";

	/**
	 * Most callbacks run on the executor. onPeerConnected, onReconnectingNeeded and the
	 * onPeerClosed sent for DISCONNECTED come straight from the library's observer thread.
	 */
	public interface Events {
		void onIceCandidate(final String streamId, final IceCandidate candidate);
		void onLocalSDP(final String streamId, final SessionDescription sdp);
		void onAddRemoteStream(final String streamId, final MediaStream stream);
		void onPeerClosed(final String streamId);
		void onPeerError(final String description);
		void onOutAudioStreamStateChanged(boolean enabled);
		void onReconnectingNeeded(String streamId);
		void onPeerConnected(String streamId);
	}

	private final String streamName;
	private PeerConnectionFactory factory = null;
	/**
	 * Null before creation and after close; the queued signaling jobs check it for null before
	 * use.
	 */
	public org.webrtc.PeerConnection peer = null;
	private final org.webrtc.PeerConnection.Observer peerObserver = new PeerObserver();
	private final SdpObserver sdpObserver = new SDPObserver();
	private MediaConstraints localMediaConstraints = null;
	private SessionDescription localSdp = null;
	private MediaStream mediaStream = null;
	private AudioSource audioSource = null;
	private AudioTrack audioTrack = null;
	private VideoTrack videoTrack = null;
	private boolean recording;
	private final List<MediaStream> remoteMediaStreams;
	private final Events eventsListener;
	private final Executor executor;
	/**
	 * Starts true and becomes false only after a create call has built the peer; closeInternal
	 * acts only while it is false.
	 */
	private boolean closed = true;

	final List<org.webrtc.PeerConnection.IceServer> iceServers  = new LinkedList<>(Arrays.asList(new org.webrtc.PeerConnection.IceServer("stun:stun.l.google.com:19302")));

	public PeerConnection(Executor executor, PeerConnectionFactory factory, String streamId, Events eventsListener, boolean recording) {
		this.executor = executor;
		this.factory = factory;
		this.eventsListener = eventsListener;
		this.streamName = streamId;
		this.recording = recording;
		// Added to on the library's thread and read on the executor.
		remoteMediaStreams = new CopyOnWriteArrayList<>();
	}

	public boolean isClosed(){
		return closed;
	}

	/**
	 * True once the audio track, local stream or local SDP exists; a video peer sets none of these
	 * until an answer is created.
	 */
	public boolean isInitialized() {
		return this.audioTrack != null || this.mediaStream != null || this.localSdp != null;
	}

	public void createAudioPeer(final List<org.webrtc.PeerConnection.IceServer> iceServers) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handleCreateAudioPeer(iceServers);
			}
		});
	}

	/**
	 * The new track starts enabled or muted to match the recording flag, which recording() may
	 * have changed before this job runs. The DtlsSrtpKeyAgreement and OfferToReceiveAudio
	 * constraints go to the audio source; only OfferToReceiveAudio is kept for createAnswer.
	 */
	private void handleCreateAudioPeer(final List<org.webrtc.PeerConnection.IceServer> iceServers) {
		handlePeerCreation();

		MediaConstraints sdpMediaConstraints = new MediaConstraints();
		sdpMediaConstraints.mandatory.add(
				new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		sdpMediaConstraints.mandatory.add(
				new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

		localMediaConstraints = new MediaConstraints();
		localMediaConstraints.mandatory.add(
				new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

		peer = factory.createPeerConnection(iceServers, peerObserver);

		this.mediaStream = factory.createLocalMediaStream(streamName);
		this.audioSource = factory.createAudioSource(sdpMediaConstraints);
		this.audioTrack = factory.createAudioTrack(this.streamName, this.audioSource);
		this.audioTrack.setEnabled(recording);
		this.mediaStream.addTrack(audioTrack);
		this.peer.addStream(mediaStream);
		this.closed = false;
		Log.d(TAG, "Audio peer created.");

	}

	public void createVideoPeer(final List<org.webrtc.PeerConnection.IceServer> iceServers, MediaStream localStream) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handleCreateVideoPeer(iceServers, localStream);
			}
		});
	}

	/**
	 * Unlike the audio path, no local track is made here: the caller's stream is attached as it
	 * is, and this object keeps no reference to it.
	 */
	private void handleCreateVideoPeer(List<org.webrtc.PeerConnection.IceServer> iceServers, MediaStream localStream)
	{
		this.handlePeerCreation();

		this.localMediaConstraints = new MediaConstraints();
		this.localMediaConstraints.mandatory.add(
			new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

		peer = this.factory.createPeerConnection(iceServers, this.peerObserver);

		this.peer.addStream(localStream);
		this.closed = false;
		Log.d(TAG, "Video peer created.");
	}

	/**
	 * Only logs and reports through onPeerError when the factory is missing or a peer already
	 * exists.
	 */
	private void handlePeerCreation() {
		if (this.factory == null) {
			Log.e(TAG, "PeerConnection factory is not created");
			this.eventsListener.onPeerError("PeerConnection factory is not created");
		} else if (this.peer != null) {
			Log.e(TAG, "PeerConnection already created");
			this.eventsListener.onPeerError("PeerConnection already created");
		} else {
			Log.d(TAG, "Create peer connection.");
		}
	}

	public void close() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				closeInternal();
			}
		});
	}

	private void closeInternal() {
		Log.d(TAG, "Closing peer.");
		// Close calls after the first do nothing, and a peer that was never created sends no
		// onPeerClosed.
		if(!isClosed()) {
			if (this.peer != null) {
				this.peer.dispose();
				this.peer = null;
			}
			// The peer disposes its streams and tracks, but not the source the track was made from.
			if (this.audioSource != null) {
				this.audioSource.dispose();
				this.audioSource = null;
			}
			// Clearing the track, stream and SDP makes isInitialized return false again.
			closed = true;
			localSdp = null;
			audioTrack = null;
			videoTrack = null;
			mediaStream = null;
			localMediaConstraints = null;
			eventsListener.onPeerClosed(streamName);
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public void recording(boolean enable) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				recordingInternal(enable);
			}
		});
	}

	/**
	 * Toggles only the local tracks that exist and stores the flag, which a later audio peer
	 * creation applies to its new track. The listener hears the new state even when there was no
	 * track to change.
	 */
	private void recordingInternal(boolean enable) {
		if (audioTrack != null) {
			audioTrack.setEnabled(enable);
		}
		if (videoTrack != null) {
			videoTrack.setEnabled(enable);
		}
		this.recording = enable;
		eventsListener.onOutAudioStreamStateChanged(enable);
	}

	public void playback(boolean enable) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				playbackInternal(enable);
			}
		});
	}

	/**
	 * Affects only the audio tracks of remote streams already added by onAddStream; streams that
	 * arrive later are not touched by this call.
	 */
	private void playbackInternal(boolean enable) {
		for (final MediaStream stream : remoteMediaStreams) {
			for (AudioTrack audio : stream.audioTracks) {
				audio.setEnabled(enable);
			}
		}
	}

	public void createAnswer(final SessionDescription remoteOffer) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "PEER: " + peer);
				// The call is ignored when no peer exists, as before creation or after close.
				if (peer != null) {
					Log.d(TAG, "Set remote SDP.");
					// The remote offer is applied first because an answer is generated against it;
					// both calls report back to the same SDP observer.
					peer.setRemoteDescription(sdpObserver, remoteOffer);
					Log.d(TAG, "Creating answer");
					peer.createAnswer(sdpObserver, localMediaConstraints);
				}
			}
		});
	}

	public void addRemoteIceCandidate(final IceCandidate candidate) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (peer != null) {
					Log.d(TAG, "Adding remote candidate: " + candidate);
					peer.addIceCandidate(candidate);
				}
			}
		});
	}

	class PeerObserver implements org.webrtc.PeerConnection.Observer {
		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					eventsListener.onIceCandidate(streamName, candidate);
				}
			});
		}

		@Override
		public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
			Log.d(TAG, "onIceCandidatesRemoved: " + candidates.length);
		}

		@Override
		public void onSignalingChange(org.webrtc.PeerConnection.SignalingState newState) {
			Log.d(TAG, "SignalingState: " + newState);
		}

		@Override
		public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState newState) {
			Log.d(TAG, "IceConnectionState: " + newState);
			// Only three states produce events: CONNECTED, FAILED (asks for reconnection) and
			// DISCONNECTED (treated as closed). The others are just logged.
			if (newState == org.webrtc.PeerConnection.IceConnectionState.CONNECTED) {
				eventsListener.onPeerConnected(streamName);
			} else if (newState == org.webrtc.PeerConnection.IceConnectionState.FAILED) {
				eventsListener.onReconnectingNeeded(streamName);
			} else if (newState == org.webrtc.PeerConnection.IceConnectionState.DISCONNECTED) {
				eventsListener.onPeerClosed(streamName);
			}
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			Log.d(TAG, "onIceConnectionReceivingChange: " + receiving);
		}

		@Override
		public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState newState) {
			Log.d(TAG, "IceGatheringState: " + newState);
		}

		@Override
		public void onAddStream(final MediaStream stream) {
			Log.d(TAG, "Adding new stream: " + stream);
			// The stream is recorded before the hop to the executor, so a playback call queued
			// afterwards already sees it.
			remoteMediaStreams.add(stream);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					eventsListener.onAddRemoteStream(streamName, stream);
				}
			});
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
			Log.d(TAG, "Removing stream: " + stream);
			remoteMediaStreams.remove(stream);
		}

		@Override
		public void onDataChannel(DataChannel dc) {
			Log.d(TAG, "DataChannel is open" + dc);
		}

		@Override
		public void onRenegotiationNeeded() {
			Log.d(TAG, "Renegotiation is needed");
		}

		@Override
		public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
			Log.d(TAG, "Adding new track for receiver: " + rtpReceiver + ": " + mediaStreams);
		}

	}

	class SDPObserver implements org.webrtc.SdpObserver {

		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			// Stored on the library thread and read later by onSetSuccess once the local
			// description is confirmed.
			localSdp = origSdp;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (peer != null) {
						Log.d(TAG, "Set local SDP " + origSdp.description);
						peer.setLocalDescription(sdpObserver, origSdp);
					}
				}
			});
		}

		@Override
		public void onSetSuccess() {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (peer != null) {
						// onSetSuccess follows both the remote and the local set. Once a local
						// description exists, a success counts as the local one and the stored
						// answer goes to the listener.
						if (peer.getLocalDescription() != null) {
							Log.d(TAG, "Local SDP set successfully");
							eventsListener.onLocalSDP(streamName, localSdp);
						} else {
							Log.d(TAG, "Remote SDP set successfully");
						}
					}
				}
			});
		}

		/**
		 * Failures are only logged; the listener is not told, so no onLocalSDP follows.
		 */
		@Override
		public void onCreateFailure(String error) {
			Log.e(TAG, "SDP creation failure: " + error);
		}

		@Override
		public void onSetFailure(String error) {
			Log.e(TAG, "SDP setting failure: " + error);
		}


	}
}
