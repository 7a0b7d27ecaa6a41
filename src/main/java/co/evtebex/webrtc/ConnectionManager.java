/*
 * Schedules logins again after the signaling link drops, spacing attempts with a delay table. init
 * stores the service, channel, token and address. Once its checks pass, reconnect posts a delayed
 * job that calls login with the stored channel and token. Socket connects, pulses and
 * closeConnection cancel the pending job, and pulses also restart the delay sequence.
 * HeartBeatManager is told of each phase so its timeout watch follows the same timeline.
 */
package co.evtebex.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import co.evtebex.NativeWebRTCAPI;
import co.evtebex.cordova.Errors;
import co.evtebex.cordova.Settings;
import co.evtebex.transport.WSClient;
import co.evtebex.util.JobExecutor;

import java.net.URI;

public class ConnectionManager {
	private static final String TAG = "ConnectionManager";

	private final JobExecutor executor;
	private final Context context;
	private final NativeWebRTCAPI client;
	private final HeartBeatManager heartBeat;

	private WSClient.State state;
	private String backendUrl;
	/**
	 * Set while a retry is queued, so a second reconnect call made before clearCallback runs is
	 * refused.
	 */
	private boolean reconnecting = false;
	private int attempt = 0;
	private int lastConnectionState = -1;
	private boolean retryWithChannel = false;

	public ConnectionManager(JobExecutor executor, Context context, NativeWebRTCAPI client, HeartBeatManager heartBeat) {
		this.executor = executor;
		this.client = client;
		this.context = context;
		this.heartBeat = heartBeat;
	}

	public void init(String service, String channel, String token, URI url) {
		state = new WSClient.State(service, channel, token, url);
		clearCallback();
		heartBeat.init();
	}


	/**
	 * Returns whether a retry was queued. No retry may already be pending and init must have run.
	 * At least one more condition must also hold: the heartbeat is connected, the network check
	 * returns false, the reason is NO_NETWORK or HEART_BEAT_TIMEOUT, or retryWithNoChannel was
	 * called earlier. The client is told HEART_BEAT_TIMEOUT or otherwise NO_NETWORK, plus the
	 * wall-clock time the retry is due.
	 */
	public boolean reconnect(int reason) {
		if (!reconnecting && state != null && (heartBeat.isConnected() || !hasNetworkStateChanged()
				|| reason == Errors.NO_NETWORK || reason == Errors.HEART_BEAT_TIMEOUT || retryWithChannel)) {

			final long timeout = getTimeout();
			Log.d(TAG, "Reconnecting in: " + timeout + " reason: " + reason);
			attempt++;
			reconnecting = true;
			client.onReconnecting(reason == Errors.HEART_BEAT_TIMEOUT ? reason : Errors.NO_NETWORK, timeout + System.currentTimeMillis());
			heartBeat.reconnecting();
			// Keeps at most one login job queued.
			handler.removeCallbacks(reconnect);
			handler.postDelayed(reconnect, timeout);

			return true;
		}
		return false;
	}

	public void webSocketConnected() {
		heartBeat.webSocketConnected();
		clearCallback();
	}


	public void pulse(int timeout) {
		heartBeat.pulse(timeout);
		// After a later drop, the next retry waits the first table entry again.
		attempt = 0;
		clearCallback();
	}

	public void setBackendUrl(String url) {
		backendUrl = url;

	}

	public void retryWithNoChannel() {
		retryWithChannel = true;
	}

	public void closeConnection() {
		heartBeat.closeConnection();
		state = null;
		clearCallback();
	}

	private void clearCallback() {
		reconnecting = false;
		handler.removeCallbacks(reconnect);
	}

	private long getTimeout() {
		// attempt is read before reconnect() increments it, so the first retry uses entry 0. Past
		// the end, the last entry repeats: with length 3, attempt 5 uses index 2. Entries are
		// seconds, so 5 becomes 5000 ms.
		int index = attempt < Settings.HEART_BEAT_TIMEOUTS.length ? attempt : Settings.HEART_BEAT_TIMEOUTS.length - 1;
		return Settings.HEART_BEAT_TIMEOUTS[index] * 1000L;
	}

	/**
	 * Returns true only when a type was seen before, the active network has that same type, and it
	 * is connected or connecting, so the first call returns false. Each call that finds an active
	 * network records its type.
	 */
	private boolean hasNetworkStateChanged() {
		boolean changed = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				changed = lastConnectionState != -1 && networkInfo.getType() == lastConnectionState &&
						networkInfo.isConnectedOrConnecting();
				lastConnectionState = networkInfo.getType();
			}
		}
		return changed;
	}

	private final Handler handler = new Handler();
	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			// backendUrl only gates the attempt; login itself uses the stored channel and token.
			if (state != null && backendUrl != null) {
				Log.d(TAG, "Reconnecting with State: " + state);
				client.login(state.getChannel(), state.getToken());
			}
		}
	};
}
