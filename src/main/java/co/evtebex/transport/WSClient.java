/*
 * Declares the client contract used by the transport layer: connect to a service channel, log in,
 * send, log out, and read a State snapshot. State bundles the connection parameters with the
 * current WSState and CloseReason, and Events receives open, message, close and error
 * notifications that carry such a State. In WSClientImpl the state moves from NEW through
 * CONNECTING and CONNECTED to LOGGED, and back to CONNECTED on logout. CLOSED and ERROR are set
 * from socket callbacks.
 */
package co.evtebex.transport;

import java.net.URI;

import org.json.JSONObject;

public interface WSClient {

    /**
     * Close reason object.
     */
    class CloseReason {
        /**
         * REASON_UNKNOWN is the default for each new State, REASON_LOGOUT is set by logout, and
         * REASON_WS_MESSAGE is used by fromWS.
         */
        public static final String REASON_UNKNOWN = "Unknown";
        public static final String REASON_LOGOUT = "UserLogout";
        public static final String REASON_WS_MESSAGE = "WebSocketMessage";

        private final String reason;
        private final JSONObject message;

        /**
         * Package-private, so outside code builds reasons only through defined or fromWS.
         */
        CloseReason(String reason, JSONObject message) {
            this.reason = reason;
            this.message = message;
        }

        public static CloseReason defined(String reason) {
            return new CloseReason(reason, null);
        }

        public static CloseReason fromWS(JSONObject message) {
            return new CloseReason(REASON_WS_MESSAGE, message);
        }

        @Override
        public String toString() {
            // A reason without a server message prints its message as the text null.
            String messageStr = message != null ? message.toString() : "null";
            return "Reason: " + reason + "message: " + messageStr;
        }

        public String getReason() {
            return reason;
        }

        public JSONObject getMessage() {
            return message;
        }
    }

    /**
     * WebSocket states.
     */
    enum WSState {
        NEW, CONNECTING, CONNECTED, LOGGED, CLOSED, ERROR
    }

    /**
     * WebSocket connection parameters.
     */
    class State implements Cloneable {
        private final String service;
        private final String channel;
        private final String token;
        private final URI uri;
        private WSState state = WSState.NEW;
        /**
         * Each State starts with the Unknown reason until setCloseReason replaces it.
         */
        private CloseReason closeReason = CloseReason.defined(CloseReason.REASON_UNKNOWN);

        public State() {
            service = null;
            channel = null;
            token = null;
            uri = null;
        }

        /**
         * Copies every field, including state and the same CloseReason reference. WSClientImpl
         * uses it to hand out snapshots that later state changes do not alter.
         */
        public State(State other) {
            service = other.service;
            channel = other.channel;
            token = other.token;
            uri = other.uri;
            state = other.state;
            closeReason = other.closeReason;
        }

        public State(String service, String channel, String token, URI uri) {
            this.service = service;
            this.channel = channel;
            this.token = token;
            this.uri = uri;
        }

        /**
         * Object.clone makes a shallow field-for-field copy, like the copy constructor.
         */
        @Override
        protected State clone() throws CloneNotSupportedException {
            return (State) super.clone();
        }

        public String getService() {
            return service;
        }

        public String getChannel() {
            return channel;
        }

        public String getToken() {
            return token;
        }

        public WSState getState() {
            return state;
        }

        public void setState(WSState state) {
            this.state = state;
        }

        /**
         * Gives an empty host and port -1 when the State was built without a URI. URI.getPort also
         * returns -1 when the URI names no port.
         */
        public String getHost() {
            return uri != null ? uri.getHost() : "";
        }

        public int getPort() {
            return uri != null ? uri.getPort() : -1;
        }

        public URI getURI() {
            return uri;
        }

        public CloseReason getCloseReason() {
            return closeReason;
        }

        public void setCloseReason(CloseReason reason) {
            closeReason = reason;
        }

        @Override
        public String toString() {
            // Only the first ten characters of the token are printed; a shorter token is printed
            // whole.
            String shortToken = token != null ? token.substring(0, Math.min(token.length(), 10)) : null;
            return "WSCLient State: service: " + service + ", channel: " + channel + ", token: " + shortToken
                    + ", WS state: " + state.name() + ", close Reason: " + closeReason + ", host: " + getHost()
                    + ", port: " + getPort();
        }
    }

    /**
     * Callback interface for WebSocket events.
     */
    interface Events {
        void onWebSocketOpen(State state);

        void onWebSocketMessage(String message);

        void onWebSocketClose(State state, int code, String reason);

        void onWebSocketError(State state, Exception error);
    }

    void connect(String service, String channel, String token, URI uri);

    void login(JSONObject message);

    void logout(JSONObject message);

    void send(JSONObject message);

    void setCloseReason(CloseReason closeReason);

    State getState();
}
