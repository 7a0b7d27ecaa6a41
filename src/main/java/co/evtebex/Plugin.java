/*
 * Connects a web-view front end to native WebRTC voice and video. It logs into a channel over a
 * websocket and keeps one audio peer under a fixed stream name, plus one peer per video stream,
 * all in a shared map keyed by stream name. Events from the websocket client, the peers, the audio
 * manager, the device-event helper and the on-screen video controls all arrive here. Each event is
 * either forwarded to the front-end Callback or used to open, close or replace peers and their
 * video. Peers are created on login, on remote offers and on video start requests, and removed
 * through dropPeer or closeAllDependencies.
 */
package co.evtebex;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import co.evtebex.audio.AudioManagerInterface;
import co.evtebex.audio.HornAudioManager;
import co.evtebex.cordova.Callback;
import co.evtebex.cordova.Errors;
import co.evtebex.device.AndroidDeviceEventsHelper;
import co.evtebex.transport.WSClient;
import co.evtebex.transport.ssl.TLSSocketFactory;
import co.evtebex.util.JobExecutor;
import co.evtebex.util.OSUtils;
import co.evtebex.video.CapturingVideo;
import co.evtebex.video.VideoDevice;
import co.evtebex.video.VideoManager;
import co.evtebex.video.VideoPlayer;
import co.evtebex.video.VideoRenderDetails;
import co.evtebex.webrtc.ConnectionManager;
import co.evtebex.webrtc.HeartBeatManager;
import co.evtebex.webrtc.PeerConnection;
import co.evtebex.webrtc.WebRTCClient;
import co.evtebex.webrtc.WebRTCClientImpl;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.webrtc.CameraEnumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements the front-end API and five listener interfaces, so one object receives every event;
 * callback may be null, and every forward to it is guarded by a null check.
 */
public class Plugin implements NativeWebRTCAPI, WebRTCClient.Events, PeerConnection.Events,
        AudioManagerInterface.AudioStateListener, AndroidDeviceEventsHelper.DeviceEventsListener,
        VideoManager.Controls {
    private static final String TAG = "PluginMain";

    /**
     * Map key of the single audio peer; onRemoteIceCandidate falls back to it for unknown track
     * ids, and onAddRemoteStream never renders it.
     */
    private static final String DEFAULT_AUDIO_STREAM = "android_audio";
    private final PermissionHandler permissionHandler;
    private final JobExecutor executor;
    private final HornAudioManager audio;
    private final WebRTCClient webRtc;
    private final Map<String, PeerConnection> peers;
    /**
     * Holds login, channel, token, backend configuration and TURN fetching; its isLoggedIn gates
     * re-login on redirection, audio peer setup on connect and audio resume.
     */
    private final ChannelState channelState = new ChannelState();
    private final AndroidDeviceEventsHelper deviceEvents;
    private final ConnectionManager connectionManager;
    private final Activity activity;
    private final PeerConnectionFactory peerFactory;
    private final CapturingVideo capturingVideo;
    private final EglBase rootEglBase;
    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;
    private final VideoManager videoManager;

    /**
     * Null until set by the four-argument constructor or setCallback.
     */
    private Callback callback;

    /**
     * The user's wanted microphone state, kept even when no audio peer exists so the next audio
     * peer starts with it; onAudioFocusChanged combines it with focus gain.
     */
    private boolean audioRecording = true;

    /**
     * Lets close unregister the data-saver receiver only when it was registered, since
     * unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean dataSaverReceiverRegistered = false;

    public Plugin(Activity activity, PermissionHandler permissionHandler, WebView view) {
        this.activity = activity;
        this.permissionHandler = permissionHandler;
        Context context = activity.getBaseContext();
        executor = new JobExecutor();
        // Started before webRtc, connectionManager and the peers receive it, so jobs they post
        // have a running executor.
        executor.requestStart();
        audio = new HornAudioManager(context, this);
        webRtc = new WebRTCClientImpl(executor, this);
        // Touched from the UI thread, the executor and Cordova's pool alike.
        peers = new ConcurrentHashMap<String, PeerConnection>();
        deviceEvents = new AndroidDeviceEventsHelper(context, this);
        // The heartbeat manager takes the webRtc client, so webRtc must be built above this line.
        connectionManager = new ConnectionManager(executor, context, this, new HeartBeatManager(this, webRtc));
        // createPeerFactory hands the codec factories to the peer factory, so they come first.
        // PeerConnectionFactory.initialize inside it must run before any video source is created.
        rootEglBase = EglBase.create();
        encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
        decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        peerFactory = createPeerFactory(context);
        capturingVideo = new CapturingVideo(activity);
        // The same EGL context is given as both the local and the remote context for
        // hardware-accelerated video.
        peerFactory.setVideoHwAccelerationOptions(rootEglBase.getEglBaseContext(), rootEglBase.getEglBaseContext());
        // Replaces the process-wide default socket factory for every HttpsURLConnection; if
        // building it throws, the stack trace is printed and the platform default stays in place.
        setSslFactory();
        checkDataSaving();
        // createVideoDeviceList reads capturingVideo, so the video manager is built last.
        videoManager = new VideoManager(activity, view, rootEglBase, createVideoDeviceList(), this);
    }

    /**
     * Same setup as the three-argument constructor, then stores the front-end callback.
     */
    public Plugin(Activity activity, PermissionHandler permissionHandler, WebView view, Callback callback) {
        this(activity, permissionHandler, view);
        this.callback = callback;
    }

    private void setSslFactory() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android N and later, when OSUtils reports data saving is on, opens the system screen for
     * this app's background-data exemption and listens for changes to the restriction.
     */
    private void checkDataSaving() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && OSUtils.dataSaving(activity)) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            activity.registerReceiver(dataSaverChangedBroadcastReceiver, new IntentFilter(ConnectivityManager
                    .ACTION_RESTRICT_BACKGROUND_CHANGED));
            dataSaverReceiverRegistered = true;
        }
    }

    private PeerConnectionFactory createPeerFactory(Context context) {

        // The process-wide initialize call must come before the factory below is constructed.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableVideoHwAcceleration(true).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Encryption and network monitoring are set on explicitly rather than left to defaults.
        options.disableEncryption = false;
        options.disableNetworkMonitor = false;
        Log.d(TAG, "PeerConnection factory created.");
        return new PeerConnectionFactory(options, encoderFactory, decoderFactory);

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * checkWebrtcPeers only closes the old peer; the remove and put swap the map entry for a fresh
     * peer that starts with the current audioRecording value.
     */
    private void startAudioWebrtc(String streamName) {
        checkWebrtcPeers(streamName);
        peers.remove(streamName);
        PeerConnection peer = new PeerConnection(executor, peerFactory, streamName, this, audioRecording);
        peers.put(streamName, peer);
    }

    /**
     * Any live peer under the name is closed even when createCapturer returns null, in which case
     * nothing is started and the server is not told.
     */
    private void startLocalVideo(String streamName, String camera) {
        checkWebrtcPeers(streamName);
        final VideoCapturer capturer = capturingVideo.createCapturer(camera);
        if (capturer != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createLocalVideo(streamName, capturer);
                }
            });
        }
    }

    /**
     * Runs on the UI thread: builds the popup, a source and track from the capturer, a renderer on
     * the popup, and a stream holding the track, then starts capture and the peer. Unlike video
     * receiving, it uses the ICE servers channelState already holds instead of fetching TURN
     * again.
     */
    private void createLocalVideo(String streamName, VideoCapturer capturer) {
        Log.d(TAG, "CreateLocalVideo: " + streamName);
        PeerConnection peer = new PeerConnection(executor, peerFactory, streamName, this, true);
        VideoPlayer popup = videoManager.createLocalVideo(streamName);
        VideoSource videoSource = peerFactory.createVideoSource(capturer);
        final VideoTrack videoTrack = peerFactory.createVideoTrack(streamName, videoSource);
        final VideoRenderer render = new VideoRenderer(popup.getSVR());
        videoTrack.addRenderer(render);
        MediaStream mediaStream = peerFactory.createLocalMediaStream(streamName);
        mediaStream.addTrack(videoTrack);
        // Requests 1280 by 720 pixels at 30 frames per second from the camera.
        capturer.startCapture(1280, 720, 30);
        peer.createVideoPeer(channelState.getIceServers(), mediaStream);
        // Registering the track, popup, renderer and capturer lets the video manager stop and
        // clear them later by stream name.
        videoManager.put(streamName, new VideoRenderDetails(videoTrack, popup, render, capturer));
        peers.put(streamName, peer);
        // The server is told only after the peer is in the map, so the answer and candidates sent
        // back for this name find it.
        webRtc.startSendingVideo(streamName);
    }

    /**
     * Closes an existing peer unless it is already closed and was never initialized; the entry
     * stays in the map, and callers that build a new peer overwrite it with put.
     */
    private void checkWebrtcPeers(String streamName) {
        if (peers.containsKey(streamName)) {
            PeerConnection peer = peers.get(streamName);
            if (peer.isClosed() && !peer.isInitialized()) {
                return;
            }
            peer.close();
        }
    }

    /**
     * Order matters: media and peers go first, then the server logout, then the executor stops,
     * and the EGL context is released last because the video manager and codec factories were
     * given it.
     */
    public void close() {
        Log.d(TAG, "Plugin is closing");
        if (dataSaverReceiverRegistered) {
            activity.unregisterReceiver(dataSaverChangedBroadcastReceiver);
            dataSaverReceiverRegistered = false;
        }
        closeAllDependencies();
        webRtc.logout();
        executor.requestStop();
        rootEglBase.release();
    }

    /**
     * values() of a ConcurrentHashMap is weakly consistent, so removals made during the loop, for
     * example by dropPeer, do not throw; clear then drops any entries left.
     */
    private void closeAllDependencies() {
        Log.d(TAG, "Close all dependencies");
        for (PeerConnection peer : peers.values()) {
            peer.close();
        }
        peers.clear();
        videoManager.close();
        audio.close();
        deviceEvents.close();
    }

    /**
     * Returns whether the connection manager will reconnect; onChannelClose uses this to decide
     * whether to keep the connection manager open.
     */
    private boolean reconnect(int code) {
        return connectionManager.reconnect(code);
    }

    /**
     * Request codes 0, 1 and 2 identify the permission asked for; this class only uses
     * CAMERA_CODE.
     */
    public interface PermissionHandler {
        int RECORD_AUDIO_CODE = 0;
        int CAMERA_CODE = 1;
        int LOCATION_CODE = 2;

        void requestPermission(String permission, int code, PermissionResult result);

        void requestPermissions(String[] permissions, int code, PermissionResult result);

        boolean hasAudioPermission();

        boolean hasLocationPermission();
    }

    public interface PermissionResult {
        void onAskPermission(boolean granted);
    }

    @Override
    public void onConnectedToChannel(final WSClient.State state) {
        Log.d(TAG, "Connected to " + state.getService() + "/" + state.getChannel()
                + "on " + state.getHost());
        connectionManager.webSocketConnected();
        // Only a logged-in session that already has an audio peer gets fresh TURN servers for it,
        // after which the audio device list is pushed to the front end.
        if (channelState.isLoggedIn() && peers.containsKey(DEFAULT_AUDIO_STREAM)) {
            channelState.fetchTurnCredentials(new ChannelState.TurnListener() {
                @Override
                public void onCredentialsFetched(List<org.webrtc.PeerConnection.IceServer> iceServers) {
                    Log.d(TAG, "Fetch turn for channel: " + state.getChannel() + ", service: " + state.getService());
                    // The channel may have closed, and its peers with it, while the fetch ran.
                    if (peers.containsKey(DEFAULT_AUDIO_STREAM)) {
                        peers.get(DEFAULT_AUDIO_STREAM).createAudioPeer(iceServers);
                        getAudioDevices();
                    }
                }
            });
        }
    }

    @Override
    public void onReconnecting(int reason, long reconnectTime) {
    }

    @Override
    public void onChannelClose(WSClient.State state, int code, String reason) {
        Log.d(TAG, "Channel " + state.getService() + "/" + state.getChannel()
                + " is closing, reason: " + reason);
        // A close code of -1 is treated as Errors.NO_NETWORK; any other code is passed on as is.
        // Peers are closed either way, but the connection manager stays open while reconnecting.
        boolean isReconnecting = reconnect(code == -1 ? Errors.NO_NETWORK : code);
        channelState.onChannelClose(isReconnecting);
        closeConnection("channelClosed", isReconnecting);
        if (callback != null) {
            callback.onConnectionStateChanged(channelState.getState(), state.getCloseReason());
        }
    }

    @Override
    public void onChannelError(WSClient.State state, Exception exception) {
        Log.d(TAG, "Error connected with" + state.getService() + "/" + state.getChannel()
                + " occurred. Error: " + exception);
        // Tears down peers, video, audio and device events but leaves the connection manager
        // running.
        closeAllDependencies();
    }

    /**
     * For closes that never reconnect, so the connection manager is always shut as well.
     */
    private void closeConnection(String stopMessage) {
        closeConnection(stopMessage, false);
    }

    private void closeConnection(String stopMessage, boolean isReconnecting) {
        Log.d(TAG, "Close connection, reason: " + stopMessage + " , isReconnecting: " + isReconnecting);
        closeAllDependencies();
        if (!isReconnecting) {
            connectionManager.closeConnection();
        }
    }

    @Override
    public void onHeartBeat(int timeout) {
        // Forwards the server's heartbeat timeout so the connection manager can detect a silent
        // link.
        connectionManager.pulse(timeout);
    }

    @Override
    public void onBanned() {
        // Banned, booted, private channel and logout all end the session without a reconnect.
        closeConnection("banned");
    }

    @Override
    public void onBooted() {
        closeConnection("booted");
    }

    @Override
    public void onPrivateChannel() {
        closeConnection("private channel");
    }

    @Override
    public void onLogoutSuccessful() {
        closeConnection("logout");
    }

    @Override
    public void onLoginSuccessful() {
        Log.d(TAG, "Received LoginSuccessful");
        if (callback != null) {
            callback.onConnectionStateChanged(ChannelState.State.CONNECTED, null);
        }
    }

    @Override
    public void onRedirection(final String service, final String channel) {
        Log.d(TAG, "Channel redirection");
        // Records the redirection before the teardown, so channelState knows the next login is a
        // move to another channel.
        channelState.onRedirect();
        // The old channel's peers go now: closed later, their onPeerClosed would drop the new
        // channel's audio peer, which takes the same name.
        closeAllDependencies();
        connectionManager.closeConnection();
        // Logs into the new channel with the stored token; a session that is not logged in stays
        // disconnected.
        if (channelState.isLoggedIn()) {
            login(channel, channelState.getToken());
        }
    }

    @Override
    public void onNoChannel() {
        Log.d(TAG, "Channel not found");
        // Leaves the retry policy for a missing channel to the connection manager.
        connectionManager.retryWithNoChannel();
    }


    @Override
    public void onVideoReceivingStopped(String streamName) {
        // Closes and removes the peer, then clears its rendered video.
        dropPeer(streamName);
        videoManager.clearVideo(streamName);
    }

    @Override
    public void onVideoSendingStopped(String streamName) {
        dropPeer(streamName);
        videoManager.clearVideo(streamName);
    }


    @Override
    public void onError(int code, WebRTCClient.Disposition disposition) {
        // Only a STOP disposition ends the connection, using the error code as the stop message;
        // other dispositions are ignored here.
        if (disposition == WebRTCClient.Disposition.STOP) {
            closeConnection(String.valueOf(code));
        }
    }

    @Override
    public void onRemoteAudioSDP(SessionDescription sdp) {
        Log.d(TAG, "Audio offer received");
        // An offer for a missing audio peer first creates one, so the get below always finds an
        // entry.
        if (peers.containsKey(DEFAULT_AUDIO_STREAM)) {
            peers.get(DEFAULT_AUDIO_STREAM).createAnswer(sdp);
        } else {
            startAudioWebrtc(DEFAULT_AUDIO_STREAM);
            peers.get(DEFAULT_AUDIO_STREAM).createAnswer(sdp);
        }
    }

    @Override
    public void onRemoteVideoSDP(SessionDescription sdp, final String streamName) {
        Log.d(TAG, "Video Steam: " + streamName + " is on list: " + peers.containsKey(streamName));
        // An offer for a stream with no peer is dropped; startVideoReceiving must have put the
        // peer first.
        if (peers.containsKey(streamName)) {
            peers.get(streamName).createAnswer(sdp);
        }
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate, String trackId) {
        // A candidate for a known stream goes to its peer. For example, track id "cam1" with no
        // peer goes to the audio peer, and is discarded if there is no audio peer either.
        if (peers.containsKey(trackId)) {
            peers.get(trackId).addRemoteIceCandidate(candidate);
        } else if (peers.containsKey(DEFAULT_AUDIO_STREAM)) {
            peers.get(DEFAULT_AUDIO_STREAM).addRemoteIceCandidate(candidate);
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        if (callback != null) {
            callback.onWebSocketMessage(message);
        }
    }

    @Override
    public void onLocalSDP(String streamName, SessionDescription sdp) {
        Log.d(TAG, "onLocalSDP " + streamName);
        webRtc.sendAnswerSdp(streamName, sdp);
    }

    @Override
    public void onIceCandidate(String streamName, IceCandidate candidate) {
        webRtc.sendIceCandidate(streamName, candidate);
    }

    @Override
    public void onAddRemoteStream(final String streamName, final MediaStream mediaStream) {
        // The audio stream plays without a renderer, so only video streams get a popup.
        if (streamName.equals(DEFAULT_AUDIO_STREAM)) {
            return;
        }
        Log.d(TAG, "onAddRemoteStream  addRenderer: " + streamName);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The popup is created even when the stream has no video track; only the first
                // video track is rendered, and no capturer is stored for a remote stream.
                VideoPlayer popup = videoManager.createRemoteVideo(streamName);
                if (mediaStream.videoTracks.size() > 0) {
                    VideoRenderer render = new VideoRenderer(popup.getSVR());
                    VideoTrack track = mediaStream.videoTracks.get(0);
                    track.addRenderer(render);
                    videoManager.put(streamName, new VideoRenderDetails(track, popup, render, null));
                }
            }
        });
    }

    @Override
    public void onPeerClosed(String streamName) {
        Log.d(TAG, "onPeerClosed: " + streamName);
        // Removes the closed peer from the map and clears any video shown for it.
        dropPeer(streamName);
        videoManager.clearVideo(streamName);
    }

    @Override
    public void onPeerConnected(String streamName) {
        Log.d(TAG, "onPeerConnected");
    }

    @Override
    public void onReconnectingNeeded(String streamName) {
        Log.d(TAG, "on Reconnecting Needed " + streamName);
        // Names not in the map are ignored. A failed audio link triggers a full reconnect with
        // ICE_CONNECTION_FAILED, while a failed video stream stops only that stream.
        if (peers.containsKey(streamName)) {
            if (streamName.equals(DEFAULT_AUDIO_STREAM)) {
                reconnect(Errors.ICE_CONNECTION_FAILED);
            } else {
                videoManager.onVideoStop(streamName);
            }
        }
    }

    @Override
    public void onPeerError(String description) {
        Log.d(TAG, "onAudioError: " + description);
        // Any peer error tears down all peers and media, not only the failing one.
        closeAllDependencies();
    }

    @Override
    public void onOutAudioStreamStateChanged(boolean enabled) {
        Log.d(TAG, "onMicStateChanged recording: " + enabled);
        if (callback != null) {
            callback.onMicStateChanged(enabled);
        }
    }

    @Override
    public void login(final String channel, final String token) {
        Log.d(TAG, "Login");
        // Stores channel and token before the server lookup, so retries and redirections can reuse
        // them.
        channelState.onLogin(channel, token);
        channelState.findWSServer(new ChannelState.WSServerListener() {
            @Override
            public void onSSFind(URI uri, String service) {
                connectionManager.init(service, channel, token, uri);
                // The audio peer exists before connectToChannel, so onConnectedToChannel finds it
                // and builds its connection with fresh TURN servers.
                startAudioWebrtc(DEFAULT_AUDIO_STREAM);
                webRtc.connectToChannel(service, channel, token, uri);
                audio.init();
                deviceEvents.init();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "Logging retrying");
                // Retries at once with the token held by channelState, with no count of attempts.
                login(channel, channelState.getToken());
            }
        });

    }

    @Override
    public void logout() {
        Log.d(TAG, "Logout");
        // Runs on the executor: local peers and media close first, then the logout is sent.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection("logout");
                webRtc.logout();
            }
        });
    }

    @Override
    public void recording(final boolean enable) {
        // Applies to the live audio peer if there is one, and is remembered for audio peers
        // created later.
        PeerConnection audioPeer = peers.get(DEFAULT_AUDIO_STREAM);
        if (audioPeer != null) {
            audioPeer.recording(enable);
        }
        audioRecording = enable;
    }

    @Override
    public void serverConfig(String backendURL) {
        // The backend URL goes to both channelState and the connection manager.
        channelState.onConfig(backendURL);
        connectionManager.setBackendUrl(backendURL);
    }

    @Override
    public void getAudioDevices() {
        if (callback != null) {
            callback.sendAudioDevicesList(this.audio.getAudioDevices());
        }
    }

    @Override
    public void getSelectedAudioDevices() {
        if (callback != null) {
            // With no audio devices, NONE is reported instead of asking the audio manager for a
            // selection.
            if (!this.audio.getAudioDevices().isEmpty()) {
                callback.sendSelectedAudioDevice(this.audio.getSelectedAudioDevice());
            } else {
                callback.sendSelectedAudioDevice(AudioManagerInterface.AudioDevice.NONE);
            }
        }
    }

    @Override
    public void getVideoDevices() {
        if (callback != null) {
            callback.sendVideoDevicesList(createVideoDeviceList());
        }
    }

    /**
     * Labels each camera as CAMERA_FRONT or CAMERA_BACK, or as CAMERA when the enumerator reports
     * neither facing.
     */
    private ArrayList<VideoDevice> createVideoDeviceList() {
        ArrayList<VideoDevice> devicesList = new ArrayList<>();
        CameraEnumerator enumerator = capturingVideo.getCameras();
        for (String deviceName : enumerator.getDeviceNames()) {
            String deviceType;
            if (enumerator.isFrontFacing(deviceName)) {
                deviceType = "CAMERA_FRONT";
            } else if (enumerator.isBackFacing(deviceName)) {
                deviceType = "CAMERA_BACK";
            } else {
                deviceType = "CAMERA";
            }
            devicesList.add(new VideoDevice(deviceName, deviceType));
        }
        return devicesList;
    }

    @Override
    public void setAudioDevice(Integer id) {
        // The id is an index into AudioDevice.values(): id 0 selects the first constant, and an id
        // outside the array is ignored.
        AudioManagerInterface.AudioDevice[] devices = AudioManagerInterface.AudioDevice.values();
        if (id >= 0 && id < devices.length) {
            AudioManagerInterface.AudioDevice selectedDevice = devices[id];
            audio.setAudioDevice(selectedDevice);
        }
    }

    @Override
    public void passWSMessage(JSONObject message) {
        webRtc.sendWsDirectMessage(message);
    }

    @Override
    public void onActivityPause() {
        // Marks the app as backgrounded for device events and lets the audio manager react.
        deviceEvents.inBackground(true);
        audio.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        deviceEvents.inBackground(false);
        // Audio resumes only for a logged-in session; device events are told about the foreground
        // either way.
        if (channelState != null && channelState.isLoggedIn()) {
            audio.onActivityResume();
        }
    }

    @Override
    public void startVideoReceiving(final String streamName, final JSONObject message) {
        // Closes any live peer under the name, then fetches TURN servers; the new peer is in the
        // map before the start message goes out, so the server's offer finds it.
        checkWebrtcPeers(streamName);
        channelState.fetchTurnCredentials(new ChannelState.TurnListener() {
            @Override
            public void onCredentialsFetched(List<org.webrtc.PeerConnection.IceServer> iceServers) {
                PeerConnection peer = new PeerConnection(executor, peerFactory, streamName, Plugin.this, true);
                Log.d(TAG, "ADD stream: " + streamName);
                peer.createAudioPeer(iceServers);
                peers.put(streamName, peer);
                webRtc.sendWsDirectMessage(message);
            }
        });

    }

    @Override
    public void stopVideoReceiving(final String streamName, final JSONObject message) {
        // The video manager stops the stream locally before the server is told.
        videoManager.onVideoStop(streamName);
        webRtc.sendWsDirectMessage(message);
    }

    @Override
    public void startVideoSending(final String streamName, final String cameraName) {
        Log.d(TAG, "startVideoSending: " + streamName);
        // A denied camera permission ends the request with nothing started.
        permissionHandler.requestPermission(Manifest.permission.CAMERA, PermissionHandler.CAMERA_CODE, new PermissionResult() {
            @Override
            public void onAskPermission(boolean granted) {
                if (granted) {
                    startLocalVideo(streamName, cameraName);
                }
            }
        });
    }

    @Override
    public void stopVideoSending(final String streamName, final JSONObject message) {
        // Clears the rendered local video, then passes the stop message to the server.
        videoManager.clearVideo(streamName);
        webRtc.sendWsDirectMessage(message);
    }

    @Override
    public void localVideoPosition(Point position, int w, int h) {
        // Position and size come from the front end and are passed straight to the video manager.
        videoManager.updateLocalVideoPosition(position, w, h);
    }

    @Override
    public void remoteVideoPosition(String streamName, Point position, int w, int h, boolean fullscreen) {
        videoManager.updateRemoteVideoPosition(streamName, position, w, h, fullscreen);
    }

    @Override
    public void updateVideoSenderStatus(boolean enable, boolean enableBroadcaster) {
        // The sender and broadcaster flags are passed straight to the video manager.
        videoManager.updateSenderStatus(enable, enableBroadcaster);
    }

    @Override
    public void onAudioDevicesStateChanged() {
        if (audio != null) {
            getAudioDevices();
            getSelectedAudioDevices();
            // After the device lists go to the front end, the proximity lock is released for any
            // output but the earpiece; with the earpiece it is set only if the sensor already
            // reads near.
            if (audio.getSelectedAudioDevice() != AudioManagerInterface.AudioDevice.EARPIECE) {
                deviceEvents.changeLock(false);
            } else {
                if (deviceEvents.isNear()) {
                    deviceEvents.changeLock(true);
                }
            }

        }
    }

    @Override
    public void onAudioFocusChanged(boolean gain) {
        if (peers.containsKey(DEFAULT_AUDIO_STREAM)) {
            // The microphone records only when focus is held and the user wants it on; for
            // example, gain true with audioRecording false keeps it muted. Playback follows gain
            // alone.
            peers.get(DEFAULT_AUDIO_STREAM).recording(gain && audioRecording);
            peers.get(DEFAULT_AUDIO_STREAM).playback(gain);
        }
    }

    @Override
    public void onProximitySensorChanged(boolean near) {
        // The proximity lock only applies while the earpiece is in use
        if (audio == null || audio.getSelectedAudioDevice() != AudioManagerInterface.AudioDevice.EARPIECE) {
            return;
        }
        deviceEvents.changeLock(near);
    }

    /**
     * Shows the new background-data restriction status as a toast, posted to the UI thread and
     * only on Android N and later.
     */
    private BroadcastReceiver dataSaverChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Toast.makeText(activity, "getRestrictBackgroundStatus : "
                                + connectivityManager.getRestrictBackgroundStatus(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    @Override
    public void onStopRemoteVideo(String streamName) {
        Log.d(TAG, "Stop remote video pressed " + streamName);
        // Closes the local peer and video, then tells the server to stop sending this stream.
        dropPeer(streamName);
        videoManager.clearVideo(streamName);
        webRtc.stopReceivingVideo(streamName);
    }

    @Override
    public void onStopLocalVideo(String streamName) {
        Log.d(TAG, "Stop local video pressed " + streamName);
        // Closes the local peer and the camera preview, then tells the server to stop receiving
        // it.
        dropPeer(streamName);
        videoManager.clearVideo(streamName);
        webRtc.stopSendingVideo(streamName);
    }

    @Override
    public void onStartLocalVideo(String streamName, String deviceName) {
        Log.d(TAG, "Start local video pressed " + streamName);
        // Goes through the same camera permission request as the front-end call.
        startVideoSending(streamName, deviceName);
    }

    @Override
    public void onFullScreenClicked(String streamName) {
        if (callback != null) {
            // Forwards the popup's full-screen tap to the front end by stream name.
            callback.onFullScreenClicked(streamName);
        }
    }

    /**
     * Closes and removes the named peer; a name not in the map is a no-op.
     */
    private void dropPeer(String streamName) {
        if (peers.containsKey(streamName)) {
            peers.get(streamName).close();
            peers.remove(streamName);
        }
    }

}
