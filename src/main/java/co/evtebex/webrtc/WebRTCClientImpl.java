/*
 * Bridges a WebRTC session to a signalling WebSocket: outgoing calls build JSON envelopes of the
 * form {"type": ..., "data": ...} and pass them to the WSClient, while WSClient callbacks parse
 * incoming frames and forward them to a WebRTCClient.Events listener. Most public send methods
 * post their work to the shared executor, so sends queue in the order they are called. On socket
 * open a Login envelope goes out before the listener hears onConnectedToChannel. Incoming
 * "external" messages may record a close reason on the WSClient before the listener is notified,
 * so the listener can read that reason from the socket state.
 */
package co.evtebex.webrtc;

import android.util.Log;

import co.evtebex.transport.WSClient;
import co.evtebex.transport.WSClientImpl;

import java.net.URI;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebRTCClientImpl implements WebRTCClient, WSClient.Events {
    private static final String TAG = "WebRTCClient";
    /**
     * Optional receiver of every event; each call site checks it for null, so a null listener
     * silently drops events.
     */
    private final WebRTCClient.Events eventsListener;
    private final WSClient wsClient;
    private final Executor executor;

    public WebRTCClientImpl(Executor executor, WebRTCClient.Events event) {
        this.eventsListener = event;
        this.executor = executor;
        // The WSClient is created with this object as its event sink and with the same executor
        // that the send methods post to.
        this.wsClient = new WSClientImpl(this, executor);
    }

    public WebRTCClientImpl(Executor executor, WebRTCClient.Events event, WSClient wsClient) {
        this.eventsListener = event;
        this.executor = executor;
        // Save WSClient to use instead of creating one.
        this.wsClient = wsClient;
    }


    @Override
    public void connectToChannel(final String service, final String channelName,
                                 final String jwtToken, final URI uri) {
        // Connecting runs on the executor, so it is queued behind any work already posted there.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                wsClient.connect(service, channelName, jwtToken, uri);
            }
        });
    }

    @Override
    public void logout() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleLogout();
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Counts both CONNECTED and LOGGED as connected, so this returns true before the server
        // has confirmed the login.
        final WSClient.WSState currentState = getState().getState();
        return (currentState == WSClient.WSState.CONNECTED ||
                currentState == WSClient.WSState.LOGGED);
    }

    /**
     * The logout request is wrapped as an external message, giving
     * {"type":"external","data":{"messageType":"Logout"}}, and is passed to wsClient.logout rather
     * than send.
     */
    private void handleLogout() {
        try {
            JSONObject sentMessage = new JSONObject();
            sentMessage.put("messageType", "Logout");

            wsClient.logout(prepareExternalMessage(sentMessage));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendExternalMessage(final JSONObject externalMessage) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleSendExternalMessage(externalMessage);
            }
        });

    }

    @Override
    public void sendWsDirectMessage(final JSONObject message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends the object exactly as given, with no type/data envelope, unlike
                // sendExternalMessage.
                wsClient.send(message);
            }
        });
    }

    private void handleSendExternalMessage(JSONObject externalMessage) {
        Log.i(TAG, "Sending external message: " + externalMessage);
        try {
            wsClient.send(prepareExternalMessage(externalMessage));
        } catch (JSONException e) {
            Log.e(TAG, "WebSocket sending external message JSON error: " + e.getMessage());
        }
    }

    /**
     * Shared by login, logout, heartbeat and the video start/stop requests, so all of them reach
     * the server under type "external".
     */
    private JSONObject prepareExternalMessage(JSONObject externalMessage) throws JSONException {
        return prepareMessage(externalMessage, "external");
    }

    /**
     * The payload is nested unchanged under "data". For example, data {"messageType":"Heartbeat"}
     * with type "external" becomes {"type":"external","data":{"messageType":"Heartbeat"}}.
     */
    private JSONObject prepareMessage(JSONObject data, String type) throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("type", type);
        json.put("data", data);

        return json;
    }

    @Override
    public void sendAnswerSdp(final String streamNameLabel, final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleSendAnswer(streamNameLabel, sdp);
            }
        });
    }

    /**
     * The answer goes out as type "received_answer" with the SDP text and its canonical type.
     * streamName is added only when non-null, so a null label yields a payload without that key.
     */
    private void handleSendAnswer(String streamNameLabel, SessionDescription sdp) {
        Log.i(TAG, "Sending SDP " + sdp.type + ": " + sdp.description);
        try {
            JSONObject json = new JSONObject();
            json.put("sdp", sdp.description);
            json.put("type", sdp.type.canonicalForm());
            if (streamNameLabel != null) {
                json.put("streamName", streamNameLabel);
            }

            wsClient.send(prepareMessage(json, "received_answer"));

        } catch (JSONException e) {
            Log.e(TAG, "WebSocket sending answer JSON error: " + e.getMessage());
        }
    }

    @Override
    public void sendIceCandidate(final String streamNameLabel, final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleSendIceCandidate(streamNameLabel, candidate);
            }
        });
    }

    /**
     * label carries sdpMLineIndex and id carries sdpMid. onWebSocketMessage reads incoming
     * candidates with the same key mapping.
     */
    private void handleSendIceCandidate(String streamNameLabel, IceCandidate candidate) {
        Log.i(TAG, "Sending candidate: " + candidate);

        try {
            JSONObject json = new JSONObject();
            json.put("label", candidate.sdpMLineIndex);
            json.put("id", candidate.sdpMid);
            json.put("candidate", candidate.sdp);

            if (streamNameLabel != null) {
                json.put("streamName", streamNameLabel);
            }

            wsClient.send(prepareMessage(json, "received_candidate"));
        } catch (JSONException e) {
            Log.e(TAG, "WebSocket sending candidate JSON error: " + e.getMessage());
        }

    }

    @Override
    public void sendHeartBeat() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleSendHeartBeat();
            }
        });
    }

    /**
     * Unlike the other senders, this method and the two video methods below build and send on the
     * caller's thread instead of posting to the executor.
     */
    @Override
    public void stopReceivingVideo(final String streamNameLabel) {
        try {
            JSONObject externalMessage = new JSONObject();
            externalMessage.put("messageType", "StopVideoReceiving");
            externalMessage.put("streamName", streamNameLabel);

            wsClient.send(prepareExternalMessage(externalMessage));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopSendingVideo(final String streamNameLabel) {
        try {
            JSONObject externalMessage = new JSONObject();
            externalMessage.put("messageType", "StopVideoSending");
            externalMessage.put("streamName", streamNameLabel);

            wsClient.send(prepareExternalMessage(externalMessage));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startSendingVideo(String streamNameLabel) {
        try {
            JSONObject externalMessage = new JSONObject();
            externalMessage.put("messageType", "StartVideoSending");
            externalMessage.put("streamName", streamNameLabel);

            wsClient.send(prepareExternalMessage(externalMessage));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor, and sendExternalMessage posts to the executor again, so the heartbeat
     * is queued a second time before it is sent.
     */
    private void handleSendHeartBeat() {
        try {
            JSONObject message = new JSONObject();
            message.put("messageType", "Heartbeat");
            sendExternalMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public WSClient.State getState() {
        return wsClient.getState();
    }

    @Override
    public void onWebSocketOpen(WSClient.State state) {
        Log.d(TAG, "WebSocket connection completed.");
        // Login is issued before the listener is told about the connection, so the Login frame is
        // the first thing this class sends after open.
        login(state);
        // let the handler know that we connected
        if (eventsListener != null) {
            eventsListener.onConnectedToChannel(state);
        }
    }

    /**
     * Credentials come from the WSClient state that the socket was opened with. The object is
     * wrapped as an external message and handed to wsClient.login.
     */
    private void login(WSClient.State state) {
        try {
            JSONObject loginObj = new JSONObject();
            loginObj.put("messageType", "Login");
            loginObj.put("token", state.getToken());
            loginObj.put("service", state.getService());
            loginObj.put("channel", state.getChannel());

            wsClient.login(prepareExternalMessage(loginObj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWebSocketMessage(String message) {
        JSONObject json;
        String type;
        try {
            json = new JSONObject(message);

            // The listener sees every well-formed frame here, before type dispatch, including
            // frames whose later parsing fails.
            if (eventsListener != null) eventsListener.onMessage(json);

            // A frame with no "type" throws here and is only logged, after onMessage has already
            // been called.
            type = json.getString("type");
            switch (type) {
                case "server_video_offer":
                case "received_offer":
                    parseSDPOffer(type, json);
                    break;

                case "server_video_candidate":
                case "received_candidate":
                    // All three fields and streamName are required. Any missing key throws
                    // JSONException, and the candidate is dropped with a log entry.
                    JSONObject candidateObj = json.getJSONObject("data");
                    String streamName = candidateObj.getString("streamName");

                    IceCandidate candidate = new IceCandidate(
                            candidateObj.getString("id"),
                            candidateObj.getInt("label"),
                            candidateObj.getString("candidate"));

                    if (eventsListener != null) eventsListener.onRemoteIceCandidate(candidate, streamName);
                    break;

                case "external":
                    Log.d(TAG, "Received external message: " + json);
                    handleExternalMessages(json);
                    break;

                default:
                    Log.d(TAG, "Received unknown message: " + json);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "WebSocket parsing message JSON error: " + e.getMessage());
        }
    }

    /**
     * streamName is read for both offer types, so even an audio offer without a streamName fails
     * here. The SDP type is always set to offer, whatever the frame says.
     */
    private void parseSDPOffer(String type, JSONObject json) throws JSONException {
        String streamName = json.getJSONObject("data").
                getString("streamName");
        String offer = json.getJSONObject("data").
                getString("sdp");

        SessionDescription sdp = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm("offer"), offer);

        if (eventsListener != null) {
            // "received_offer" becomes an audio SDP that carries no stream name, while
            // "server_video_offer" passes the stream name along with the SDP.
            if (type.equals("received_offer")) {
                eventsListener.onRemoteAudioSDP(sdp);
            } else if (type.equals("server_video_offer")) {
                eventsListener.onRemoteVideoSDP(sdp, streamName);
            }
        }
    }

    /**
     * Reads data.messageType before the null-listener check, so a frame with no data or
     * messageType is logged as an error even when nobody is listening.
     */
    private void handleExternalMessages(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            String messageType = data.getString("messageType");

            // Returning here also skips the setCloseReason calls below, so without a listener no
            // close reason is recorded for Redirect, Booted or similar frames.
            if (eventsListener == null) {
                return;
            }
            switch (messageType) {
                case "LoginSuccessful":
                    eventsListener.onLoginSuccessful();
                    break;

                case "LoginFailed":
                    // Only the CHANNEL_NOT_FOUND code produces a callback; any other LoginFailed
                    // code is dropped without notice.
                    if (data.getInt("code") == SSErrors.LOGIN_FAILED.CHANNEL_NOT_FOUND.intValue()) {
                        eventsListener.onNoChannel();
                    }
                    break;

                case "ReceivingVideoStopped":
                    eventsListener.onVideoReceivingStopped(data.getString("streamName"));
                    break;

                case "VideoSendingStopped":
                    eventsListener.onVideoSendingStopped(data.getString("streamName"));
                    break;

                case "Redirect":
                    // The close reason is stored before the listener is notified, so the later
                    // close event can be told apart from an unexpected drop.
                    wsClient.setCloseReason(WSClient.CloseReason.fromWS(json));
                    String service = data.getString("service");
                    String channel = data.getString("channel");
                    eventsListener.onRedirection(service, channel);
                    break;

                case "ChannelIsPrivate":
                    wsClient.setCloseReason(WSClient.CloseReason.fromWS(json));
                    eventsListener.onPrivateChannel();
                    break;

                case "Heartbeat":
                    // timeout must be an integer in the data object; without it the frame is
                    // logged as a JSON error and no heartbeat event fires.
                    eventsListener.onHeartBeat(data.getInt("timeout"));
                    break;

                case "Booted":
                    wsClient.setCloseReason(WSClient.CloseReason.fromWS(json));
                    eventsListener.onBooted();
                    break;

                case "Banned":
                    wsClient.setCloseReason(WSClient.CloseReason.fromWS(json));
                    eventsListener.onBanned();
                    break;

                case "LogoutSuccessful":
                    eventsListener.onLogoutSuccessful();
                    break;

                case "ErrorMessage":
                    // An ErrorMessage without a disposition is ignored entirely. With one, the
                    // close reason is recorded only for STOP, but onError is raised for every
                    // disposition.
                    if (data.has("disposition")) {
                        WebRTCClient.Disposition disposition = WebRTCClient.Disposition.fromInteger(data.getInt("disposition"));
                        if (disposition == WebRTCClient.Disposition.STOP) {
                            wsClient.setCloseReason(WSClient.CloseReason.fromWS(json));
                        }
                        eventsListener.onError(data.getInt("code"), disposition);
                    }
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "WebSocket parsing message JSON error: " + e.getMessage());
        }
    }

    @Override
    public void onWebSocketClose(WSClient.State state, int code, String reason) {
        // Close and error events are forwarded with the socket state as it stands, which still
        // holds any close reason set by handleExternalMessages.
        if (eventsListener != null) eventsListener.onChannelClose(state, code, reason);
    }

    @Override
    public void onWebSocketError(WSClient.State state, Exception ex) {
        if (eventsListener != null) eventsListener.onChannelError(state, ex);
    }
}
