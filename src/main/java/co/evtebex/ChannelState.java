/*
 * Tracks a signalling channel's connection state, together with its server URL, channel name,
 * token and cached ICE server list. The on* methods are transition handlers: each checks the
 * current state's numeric id against a threshold, then updates the state and stored values and
 * reports whether the event was accepted. Config must come before login, and login before TURN
 * credential or socket-server lookups. fetchTurnCredentials and findWSServer run REST lookups with
 * the stored URL, channel and token, and pass the results on through listener interfaces.
 */
package co.evtebex;

import android.util.Log;

import co.evtebex.transport.rest.FetchTurn;
import co.evtebex.transport.rest.SSLookup;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

public class ChannelState {
    private static final String TAG = "PluginMain";

    public interface TurnListener {
        void onCredentialsFetched(List<PeerConnection.IceServer> iceServers );
    }

    /**
     * Transitions compare these ids with >= and <, so the declaration order and ascending numbers
     * carry the rules; renumbering a constant changes which events are accepted.
     */
    public enum State {
        INIT(1), DISCONNECTED(2), LOGIN(3), REDIRECTING(4), RECONNECTING(5), CONNECTED(6);
        private final int id;
        State(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    private State channelState = State.INIT;
    private String url;
    private String channel;
    private String token;
    private List<PeerConnection.IceServer> iceServers;

    /**
     * Every state's id is at least 1, so this always succeeds: it stores the URL and resets the
     * state to DISCONNECTED from any state.
     */
    boolean onConfig(String url) {
        if (channelState.getValue() >= State.INIT.getValue()) {
            channelState = State.DISCONNECTED;
            this.url = url;
            return true;
        }

        return false;
    }

    /**
     * Rejected only in INIT. DISCONNECTED, LOGIN and CONNECTED move to LOGIN; during REDIRECTING
     * or RECONNECTING the state is kept, but the new channel and token are still stored for the
     * next lookup.
     */
    boolean onLogin(String channel, String token) {
        if (channelState.getValue() >= State.DISCONNECTED.getValue()) {
            if (channelState.getValue() < State.REDIRECTING.getValue() || channelState.getValue() == State.CONNECTED.getValue()) {
                channelState = State.LOGIN;
            }
            this.channel = channel;
            this.token = token;
            return true;
        }

        return false;
    }

    /**
     * Allowed from any state except INIT.
     */
    boolean onRedirect() {
        if (channelState.getValue() >= State.DISCONNECTED.getValue()) {
            channelState = State.REDIRECTING;
            return true;
        }

        return false;
    }

    /**
     * A close that should not reconnect leaves REDIRECTING in place, so a redirect in progress is
     * not treated as a plain disconnect.
     */
    boolean onChannelClose(boolean shouldReconnect) {
        if (channelState.getValue() >= State.DISCONNECTED.getValue()) {
            if (shouldReconnect) {
                channelState = State.RECONNECTING;
            } else if (channelState.getValue() != State.REDIRECTING.getValue()) {
                channelState = State.DISCONNECTED;
            }
            return true;
        }

        return false;
    }

    /**
     * Accepted from LOGIN, REDIRECTING, RECONNECTING or CONNECTED, and each moves to CONNECTED.
     */
    boolean onFetchedIceServers(List<PeerConnection.IceServer> iceServers) {
        if (channelState.getValue() >= State.LOGIN.getValue()) {
            channelState = State.CONNECTED;
            this.iceServers = iceServers;
            return true;
        }

        return false;
    }

    public State getState() {
        return this.channelState;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getUrl() { return this.url; }

    public String getToken() { return this.token; }

    public List<PeerConnection.IceServer> getIceServers() {
        return this.iceServers;
    }

    public boolean isConnected() {
        return channelState.getValue() >= State.CONNECTED.getValue();
    }

    /**
     * True in REDIRECTING and RECONNECTING as well, because their ids lie between LOGIN and
     * CONNECTED.
     */
    public boolean isLoggedIn() {
        return channelState.getValue() >= State.LOGIN.getValue();
    }

    /**
     * Does nothing, and never calls the listener, unless the state is logged in.
     */
    public void fetchTurnCredentials(TurnListener listener) {
        if (isLoggedIn()) {
            if (getIceServers() != null) {
                // With a cached list, no request is made: the state is moved to CONNECTED and the
                // listener is called synchronously with the same list.
                onFetchedIceServers(getIceServers());
                listener.onCredentialsFetched(getIceServers());
            }  else {
                // FetchTurn gets the base URL when built and the channel and token as execute
                // arguments; its result is stored before the caller hears of it.
                new FetchTurn(this.getUrl(), new FetchTurn.TurnListener() {
                    @Override
                    public void onCredentialsFetched(List<PeerConnection.IceServer> iceServers) {
                        ChannelState.this.onFetchedIceServers(iceServers);
                        listener.onCredentialsFetched(iceServers);
                    }

                    // On an error the listener still gets an empty list, so setup goes on without
                    // TURN servers; nothing is cached, and the next fetch asks again.
                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "FetchTurn error: " + error);
                        listener.onCredentialsFetched(new ArrayList<PeerConnection.IceServer>());
                    }
                }).execute(this.getChannel(), this.getToken());
            }
        }
    }

    public interface WSServerListener {
        void onSSFind(URI uri, String mode);
        void onError(String error);
    }

    /**
     * When not logged in, neither listener method is called.
     */
    public void findWSServer(WSServerListener listener) {
        if (isLoggedIn()) {
            new SSLookup(this.getUrl(), new SSLookup.SSLookupListener() {
                @Override
                public void onSSFind(String ssUrl, String mode) {
                    Log.d(TAG, "SSLookup for channel: " + ChannelState.this.channel + ", service: " + mode + "| SS -> " + ssUrl);
                    // URI.create throws IllegalArgumentException if ssUrl is not a valid URI.
                    listener.onSSFind(URI.create(ssUrl), mode);
                }
                @Override
                public void onError(String error) {
                    Log.d(TAG, "SSLookup error: " + error);
                    listener.onError(error);
                }
            }).execute(channel, getToken());
        }
    }
}
