/*
 * Checks that the WebRTC client turns each kind of signalling frame into its listener callback,
 * and that a frame missing a needed field or carrying an unhandled code or type gives none. The
 * client runs over Recorder proxies of its events listener and web socket, and each frame goes
 * through onWebSocketMessage. The test compares the name of the second listener call recorded for
 * that frame.
 */
package co.evtebex.webrtc;

import static org.junit.Assert.assertEquals;

import co.evtebex.transport.WSClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRTCClientImplTest {
    private final Recorder events = new Recorder();
    private final Recorder socket = new Recorder();
    /**
     * Runnable::run executes whatever the client hands it at once, on the test thread, so every
     * event is recorded before onWebSocketMessage returns.
     */
    private final WebRTCClientImpl client = new WebRTCClientImpl(Runnable::run, events.of(WebRTCClient.Events.class),
            socket.of(WSClient.class));

    /**
     * Clears only the events log, then returns the first space-separated word of its second entry,
     * which is a method name; with one entry or none it returns "none".
     */
    private String dispatch(String frame) {
        events.calls.clear();
        client.onWebSocketMessage(frame);
        return events.calls.size() > 1 ? events.calls.get(1).split(" ")[0] : "none";
    }

    private String external(String data) {
        return dispatch("{\"type\":\"external\",\"data\":" + data + "}");
    }

    @Test
    public void eachIncomingTypeReachesItsEvent() {
        String offer = ",\"data\":{\"streamName\":\"s\",\"sdp\":\"v=0\"}}";
        assertEquals("onRemoteAudioSDP", dispatch("{\"type\":\"received_offer\"" + offer));
        assertEquals("onRemoteVideoSDP", dispatch("{\"type\":\"server_video_offer\"" + offer));
        String candidate = ",\"data\":{\"streamName\":\"s\",\"id\":\"0\",\"label\":0,\"candidate\":\"c\"}}";
        assertEquals("onRemoteIceCandidate", dispatch("{\"type\":\"received_candidate\"" + candidate));
        assertEquals("onRemoteIceCandidate", dispatch("{\"type\":\"server_video_candidate\"" + candidate));
        // This is the candidate above without streamName, which must keep it from reaching the
        // listener.
        assertEquals("none", dispatch("{\"type\":\"received_candidate\",\"data\":{\"id\":\"0\",\"label\":0,\"candidate\":\"c\"}}"));
        assertEquals("onLoginSuccessful", external("{\"messageType\":\"LoginSuccessful\"}"));
        assertEquals("onNoChannel", external("{\"messageType\":\"LoginFailed\",\"code\":19}"));
        // Only code 19 of LoginFailed maps to onNoChannel, and another code maps to nothing.
        assertEquals("none", external("{\"messageType\":\"LoginFailed\",\"code\":3}"));
        assertEquals("onVideoReceivingStopped", external("{\"messageType\":\"ReceivingVideoStopped\",\"streamName\":\"s\"}"));
        assertEquals("onVideoSendingStopped", external("{\"messageType\":\"VideoSendingStopped\",\"streamName\":\"s\"}"));
        assertEquals("onRedirection", external("{\"messageType\":\"Redirect\",\"service\":\"v\",\"channel\":\"c\"}"));
        assertEquals("onPrivateChannel", external("{\"messageType\":\"ChannelIsPrivate\"}"));
        assertEquals("onHeartBeat", external("{\"messageType\":\"Heartbeat\",\"timeout\":15}"));
        assertEquals("onBooted", external("{\"messageType\":\"Booted\"}"));
        assertEquals("onBanned", external("{\"messageType\":\"Banned\"}"));
        assertEquals("onLogoutSuccessful", external("{\"messageType\":\"LogoutSuccessful\"}"));
        assertEquals("onError", external("{\"messageType\":\"ErrorMessage\",\"code\":7,\"disposition\":0}"));
        assertEquals("none", external("{\"messageType\":\"ErrorMessage\",\"code\":7}"));
        assertEquals("none", dispatch("{\"type\":\"other\"}"));
        // Only the closing messages record the server's frame as the close reason.
        assertEquals(4, socket.calls.stream().filter(c -> c.startsWith("setCloseReason")).count());
    }
}
