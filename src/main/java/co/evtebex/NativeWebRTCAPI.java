package co.evtebex;

import android.graphics.Point;

import org.json.JSONObject;

/**
 * Native WebRTC operations. Methods taking a peerId act on that remote peer, and a view's
 * placement is given as a Point plus width and height.
 */
public interface NativeWebRTCAPI {

    void login(String channel, String token);
    void logout();

    void passWSMessage(final JSONObject msg);
    void recording(boolean start);

    void onReconnecting(int attempt, long delay);
    void serverConfig(String config);

    void getVideoDevices();
    void onActivityPause();
    void onActivityResume();
    void getAudioDevices();

    void getSelectedAudioDevices();
    void setAudioDevice(Integer audioDevice);
    void localVideoPosition(Point position, int width, int height);
    void remoteVideoPosition(String peerId, Point position, int width, int height, boolean zOnTop);

    void startVideoReceiving(String peerId, JSONObject msg);
    void stopVideoReceiving(String peerId, JSONObject params);
    void startVideoSending(String peerId,String connectionId);
    void stopVideoSending(String peerId, JSONObject params);

    void updateVideoSenderStatus(boolean micStatus, boolean camStatus);
}
