/*
 * Drives WSClientImpl without a network. Its executor runs each task at once on the caller's
 * thread, and createNewConnection is overridden to keep the listener and record every text sent.
 * Tests fire onOpen and onClose through the captured listener and then compare the sent messages,
 * the close reason and the state the client reports.
 */
package co.evtebex.transport;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSClientImplTest {
    private final List<String> sent = new ArrayList<>();
    /**
     * The WSState that the client reports to onWebSocketClose, one entry per close.
     */
    private final List<WSClient.WSState> closedIn = new ArrayList<>();
    private WebSocketListener socket;

    private final WSClient.Events events = new WSClient.Events() {
        @Override
        public void onWebSocketOpen(WSClient.State state) {
        }

        @Override
        public void onWebSocketMessage(String message) {
        }

        @Override
        public void onWebSocketClose(WSClient.State state, int code, String reason) {
            closedIn.add(state.getState());
        }

        @Override
        public void onWebSocketError(WSClient.State state, Exception error) {
        }
    };

    /**
     * Runnable::run makes every queued step finish before the call returns, so assertions need no
     * waiting.
     */
    private final WSClientImpl client = new WSClientImpl(events, Runnable::run) {
        @Override
        protected WebSocketInterface createNewConnection(URI uri, WebSocketListener listener) {
            socket = listener;
            return new WebSocketInterface() {
                @Override
                public void sendTextMessage(String message) {
                    sent.add(message);
                }

                @Override
                public void disconnect() {
                }
            };
        }
    };

    private static JSONObject message(String name) throws Exception {
        return new JSONObject().put("messageType", name);
    }

    @Test
    public void messagesWaitForLoginThenFollowItInArrivalOrder() throws Exception {
        client.connect("voice", "lobby", "t", URI.create("wss://localhost:1/"));
        // Sent before the socket opens, this message is held.
        client.send(message("Held while connecting"));
        socket.onOpen();
        client.send(message("First"));
        client.send(message("Second"));
        // An open socket is not enough: messages stay held until login.
        assertEquals(0, sent.size());
        client.login(message("Login"));
        client.send(message("Third"));
        // The login message goes ahead of the messages held before it.
        assertEquals("[{\"messageType\":\"Login\"}, {\"messageType\":\"Held while connecting\"}, {\"messageType\":\"First\"}, "
                + "{\"messageType\":\"Second\"}, {\"messageType\":\"Third\"}]", sent.toString());
    }

    @Test
    public void aClosedClientDropsMessages() throws Exception {
        client.connect("voice", "lobby", "t", URI.create("wss://localhost:1/"));
        socket.onOpen();
        client.login(message("Login"));
        client.logout(message("Logout"));
        // Logout sets the close reason before the socket has closed.
        assertEquals(WSClient.CloseReason.REASON_LOGOUT, client.getState().getCloseReason().getReason());
        socket.onClose(1000, "bye");
        // The listener hears the state the socket closed in.
        assertEquals("[CONNECTED]", closedIn.toString());
        // After the close, both send and a new login are dropped, so only Login and Logout reach
        // the socket.
        client.send(message("Late"));
        client.login(message("Login again"));
        assertEquals("[{\"messageType\":\"Login\"}, {\"messageType\":\"Logout\"}]", sent.toString());
        assertEquals(WSClient.WSState.CLOSED, client.getState().getState());
    }
}
