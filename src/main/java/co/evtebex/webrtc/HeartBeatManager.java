/*
 * Watches for missing heartbeats. A check runs every 10 seconds on the creating thread's looper.
 * Once the time since the last pulse exceeds the timeout the server last sent, it reports
 * HEART_BEAT_TIMEOUT through onChannelClose and stops rescheduling itself. Each pulse records the
 * time, marks the link connected and answers with a heartbeat.
 */
package co.evtebex.webrtc;

import android.os.Handler;

import co.evtebex.cordova.Errors;

public class HeartBeatManager {


	/**
	 * Zero means there is no beat to measure from, so the check just reposts itself.
	 */
	private long lastHeartBeatTime = 0;
	private enum Connection {
		CONNECTED, DISCONNECTED
	}

	private Connection connection = Connection.DISCONNECTED;
	private int heartbeatTimeout = 15000;
	private final WebRTCClient.Events eventsListener;
	private final WebRTCClient webRTCClient;

	private final Handler handler = new Handler();

	public HeartBeatManager(WebRTCClient.Events eventsListener, WebRTCClient webRTCClient) {
		this.eventsListener = eventsListener;
		this.webRTCClient = webRTCClient;
	}


	public void init() {
		clear();
		handler.postDelayed(checkPulse, 10000);
	}

	public void webSocketConnected() {
		lastHeartBeatTime = 0;
	}

	public void closeConnection() {
		clear();
	}

	public void reconnecting() {
		lastHeartBeatTime = System.currentTimeMillis();
		handler.removeCallbacks(checkPulse);
		handler.postDelayed(checkPulse, 10000);
	}

	public void pulse(int heartBeatTimeout) {
		// The server value is in seconds, so 20 becomes 20000 ms.
		this.heartbeatTimeout = toMillis(heartBeatTimeout);
		this.connection = Connection.CONNECTED;
		this.lastHeartBeatTime = System.currentTimeMillis();
		webRTCClient.sendHeartBeat();
	}

	public boolean isConnected() {
		return connection == Connection.CONNECTED;
	}

	private void clear() {
		lastHeartBeatTime = 0;
		handler.removeCallbacks(checkPulse);
		connection = Connection.DISCONNECTED;
	}

	private int toMillis(int heartbeatTimeout) {
		return heartbeatTimeout * 1000;
	}

	private final Runnable checkPulse = new Runnable() {
		@Override
		public void run() {
			// Example: last beat at 100000 ms with a 15000 ms timeout. A check at 116000 fires the
			// close; one at 110000 reposts.
			if (lastHeartBeatTime > 0 && (lastHeartBeatTime + heartbeatTimeout < System.currentTimeMillis())) {
				eventsListener.onChannelClose(webRTCClient.getState(), Errors.HEART_BEAT_TIMEOUT, "HeartBeat timeout reached.");
			} else {
				handler.postDelayed(this, 10000);
			}
		}
	};

}
