package co.evtebex;

import android.graphics.Point;

import org.json.JSONObject;

/**
 * Native WebRTC operations. Methods taking a streamName act on that stream, and a view's
 * placement is given as a Point plus width and height.
 */
public interface NativeWebRTCAPI {

    void login(String channel, String token);
    void logout();

    void passWSMessage(final JSONObject msg);
    void recording(boolean enable);

    void onReconnecting(int reason, long reconnectTime);
    void serverConfig(String backendURL);

    void getVideoDevices();
    void onActivityPause();
    void onActivityResume();
    void getAudioDevices();

    void getSelectedAudioDevices();
    void setAudioDevice(Integer audioDevice);
    void localVideoPosition(Point position, int width, int height);
    void remoteVideoPosition(String streamName, Point position, int width, int height, boolean fullScreen);

    void startVideoReceiving(String streamName, JSONObject msg);
    void stopVideoReceiving(String streamName, JSONObject params);
    void startVideoSending(String streamName, String cameraName);
    void stopVideoSending(String streamName, JSONObject params);

    void updateVideoSenderStatus(boolean isVideoSender, boolean isActiveBroadcaster);
}
