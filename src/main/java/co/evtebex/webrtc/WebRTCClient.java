/*
 * Defines the signaling client. Its calls join a channel, send answers, ICE candidates, heartbeats
 * and messages, and start or stop video per stream. An Events interface brings back server
 * messages, channel state and errors. Disposition travels with errors to say whether to stay or
 * stop.
 */
package co.evtebex.webrtc;

import co.evtebex.transport.WSClient;

import java.net.URI;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface WebRTCClient {
	enum Disposition {
		STAY,
		STOP;

		/**
		 * Maps 0 to STAY and 1 to STOP; any other value gives null, so callers must check the
		 * result.
		 */
		public static Disposition fromInteger(int value) {
			switch (value) {
				case 0:
					return STAY;
				case 1:
					return STOP;
			}
			return null;
		}
	}

	/**
	 * The channel-level callbacks carry the WSClient.State they concern.
	 */
	interface Events {
		void onChannelError(WSClient.State state, Exception error);

		void onConnectedToChannel(WSClient.State state);

		void onChannelClose(WSClient.State state, int closeCode, String reason);

		void onRemoteAudioSDP(SessionDescription sdp);

		void onRemoteVideoSDP(SessionDescription sdp, String streamId);

		void onError(int code, Disposition disposition);

		void onMessage(JSONObject msg);

		void onRemoteIceCandidate(IceCandidate candidate, String stream);

		void onRedirection(String service, String channel);

		void onBanned();

		void onBooted();

		void onVideoReceivingStopped(String streamName);

		void onVideoSendingStopped(String streamName);

		void onNoChannel();

		void onPrivateChannel();

		void onHeartBeat(int timeout);

		void onLogoutSuccessful();

		void onLoginSuccessful();
	}

	// WebRTC server API
	void connectToChannel(String service, String channel, final String token, URI uri);

	boolean isConnected();

	void sendAnswerSdp(String streamId, SessionDescription answer);

	void sendHeartBeat();

	void stopSendingVideo(String streamId);

	void stopReceivingVideo(String streamId);

	void sendIceCandidate(String streamId, IceCandidate ic);

	void startSendingVideo(String streamId);

	void logout();

	WSClient.State getState();

	void sendWsDirectMessage(JSONObject data);

	void sendExternalMessage(JSONObject data);

}
