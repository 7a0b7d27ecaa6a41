/*
 * Runs one WebSocket connection at a time and tracks it in a State owned by an inner
 * WSStateKeeper, which is also the socket's listener. Socket callbacks only log on the socket's
 * thread and hand the real work to the executor, where the state changes and the Events listener
 * is called. Messages sent before login are queued and flushed in order right after the login
 * message. Calling connect on an active connection disconnects it and stores the new parameters;
 * the resulting close then opens the stored connection instead of reporting a close.
 */
package co.evtebex.transport;

import android.util.Log;

import java.net.URI;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class WSClientImpl implements WSClient {

    private static final String TAG = "WSClient";
    /**
     * Holds messages sent while NEW, CONNECTING or CONNECTED, or while LOGGED without a socket.
     * Only login drains it.
     */
    private final LinkedList<JSONObject> wsSendQueue;
    private final Executor executor;
    private final Events eventsListener;
    private WebSocketInterface ws;
    private WSStateKeeper stateKeeper;
    /**
     * Set when connect interrupts an active socket and cleared by onOpen; while it is set, further
     * connect calls on an active socket are ignored.
     */
    private boolean reconnecting = false;
    private State reconnectState = null;

    public WSClientImpl(Events events, Executor executor) {
        this.eventsListener = events;
        this.executor = executor;
        this.wsSendQueue = new LinkedList<>();
    }

    @Override
    public void connect(String service, String channel, String token, URI uri) {
        Log.d(TAG, "Connect to channel: " + service + "/" + channel);
        // With no connection yet, getState returns a fresh State in NEW, so the first call opens a
        // connection. Any other state, including ERROR, goes through the disconnect-and-reconnect
        // path.
        if (getState().getState() == WSState.NEW || getState().getState() == WSState.CLOSED) {
            newConnection(new WSClient.State(service, channel, token, uri));
        } else {
            Log.d(TAG, "WebSocket is already connected.");
            if (!reconnecting && ws != null) {
                ws.disconnect();
                reconnecting = true;
                reconnectState = new WSClient.State(service, channel, token, uri);
            }
        }
    }

    /**
     * Replacing stateKeeper means callbacks from the old socket keep updating the old State, not
     * the new one.
     */
    private void newConnection(WSClient.State connectionState) {
        if (ws != null) {
            ws.disconnect();
        }
        connectionState.setState(WSState.CONNECTING);
        stateKeeper = new WSStateKeeper(connectionState);
        ws = createNewConnection(connectionState.getURI(), stateKeeper);
    }

    private boolean reconnect() {
        boolean reconnected = false;

        // Returns true only when a reconnect is pending, in which case onClose opens it instead of
        // reporting the close.
        if (reconnecting && (reconnectState.getState() == WSState.NEW
                || reconnectState.getState() == WSState.CONNECTING)) {
            newConnection(reconnectState);
            reconnected = true;
        }
        return reconnected;
    }

    @Override
    public void login(JSONObject message){
        Log.d(TAG, "Login into channel.");
        // Login works only from CONNECTED; in any other state the login message is dropped with a
        // warning.
        if (getState().getState() != WSState.CONNECTED) {
            Log.w(TAG, "WebSocket login() in state " + getState());
            return;
        }
        if (stateKeeper != null) {
            stateKeeper.getState().setState(WSState.LOGGED);
        }
        // LOGGED here, so send() writes the login message ahead of anything queued earlier.
        send(message);

        if (ws != null) {
            // Because the state is LOGGED and ws is set, each send here writes directly and never
            // appends to wsSendQueue during the loop.
            for (JSONObject sendMessage : wsSendQueue) {
                send(sendMessage);
            }
            wsSendQueue.clear();
        }
    }

    @Override
    public void logout(JSONObject logoutMessage) {
        Log.d(TAG, "Disconnect WebSocket. State: " + getState().getState());
        if (getState().getState() != WSState.LOGGED) {
            return;
        }
        // The reason is set before sending, so a close that follows the logout carries UserLogout
        // in its snapshot.
        setCloseReason(CloseReason.defined(CloseReason.REASON_LOGOUT));
        send(logoutMessage);
        if (stateKeeper != null) {
            // Back to CONNECTED, so later sends are queued until the next login.
            stateKeeper.getState().setState(WSState.CONNECTED);
        }
    }

    @Override
    public void send(JSONObject message) {
        String messageText = message.toString();
        // Example: a message sent during CONNECTING waits in the queue, while the same message
        // sent after CLOSED is logged and lost.
        switch (getState().getState()) {
            case NEW:
            case CONNECTING:
            case CONNECTED:
                Log.d(TAG, "Add message to queue" + message);
                wsSendQueue.add(message);
                break;

            case LOGGED:
                Log.d(TAG, "Sending message " + message);
                if (ws != null) {
                    ws.sendTextMessage(messageText);
                } else {
                    wsSendQueue.add(message);
                }
                break;

            case CLOSED:
            case ERROR:
                Log.e(TAG, "WebSocket in error or closed state : " + message);
                break;
        }
    }

    @Override
    public void setCloseReason(CloseReason closeReason) {
        // Does nothing before the first connection.
        if (stateKeeper != null) {
            stateKeeper.getState().setCloseReason(closeReason);
        }
    }

    @Override
    public State getState() {
        // Returns a copy, so callers cannot change the internal state through it.
        return stateKeeper != null ? new State(stateKeeper.getState()) : new State();
    }

    /**
     * Overridable so another WebSocketInterface can be supplied; the default socket starts
     * connecting in its constructor.
     */
    protected WebSocketInterface createNewConnection(URI uri, WebSocketListener webSocketListener) {
        return new WebSocket(uri, webSocketListener);
    }

    private class WSStateKeeper implements WebSocketListener {
        private final State state;

        public WSStateKeeper(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }

        @Override
        public void onOpen() {
            Log.d(TAG, "WebSocket connection opened");
            // Cleared at once on the socket's thread, not on the executor.
            reconnecting = false;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    state.setState(WSState.CONNECTED);
                    if (eventsListener != null) {
                        // Inside this keeper, getState resolves to the keeper's own method, so the
                        // listener receives the live State object rather than a copy.
                        eventsListener.onWebSocketOpen(getState());
                    }
                }
            });
        }

        @Override
        public void onClose(int code, String reason) {
            Log.d(TAG, "WebSocket connection closed. Code: " + code
                    + ". Reason: " + reason + ". State: " + state);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A pending reconnect swallows the close, and a second close after CLOSED is
                    // not reported again.
                    if (!reconnect() && state.getState() != WSState.CLOSED) {
                        // Snapshot taken on the executor before the state becomes CLOSED, so the
                        // listener sees the state and close reason as they were at close.
                        final State st = new State(state);
                        state.setState(WSState.CLOSED);
                        if (eventsListener != null) {
                            eventsListener.onWebSocketClose(st, code, reason);
                        }
                    }
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            Log.d(TAG, "Message from server: " + message);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The state is checked when the task runs; messages arriving in any other
                    // state are dropped.
                    if (eventsListener != null && (state.getState() == WSState.CONNECTED
                            || state.getState() == WSState.LOGGED)) {
                        eventsListener.onWebSocketMessage(message);
                    }
                }
            });
        }

        @Override
        public void onError(final Exception error) {
            Log.d(TAG, "WebSocket error:  " + error + ". State: " + state);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Unlike onClose, there is no guard against repeated errors, so each error is
                    // reported with a snapshot taken before ERROR is set.
                    final State st = new State(state);
                    state.setState(WSState.ERROR);
                    if (eventsListener != null) {
                        eventsListener.onWebSocketError(st, error);
                    }
                }
            });
        }
    }
}
