/*
 * Declares the events the native side reports back to the UI: socket messages, microphone level
 * and state, permission results, audio and video device lists, connection state and full-screen
 * clicks. CordovaCallback implements each one as an action/data message.
 */
package co.evtebex.cordova;

import co.evtebex.ChannelState;
import co.evtebex.audio.AudioManagerInterface;
import co.evtebex.transport.WSClient;
import co.evtebex.video.VideoDevice;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

public interface Callback {
  void onWebSocketMessage(JSONObject message);

  void onMicLevel(int level);

  void onMicStateChanged(boolean isEnabled);

  void sendMicPermissionStatus(String permissionStatus);

  void sendLocationPermissionStatus(String permissionStatus);

  void sendSelectedAudioDevice(AudioManagerInterface.AudioDevice audioDevice);

  void sendAudioDevicesList(Set<AudioManagerInterface.AudioDevice> audioDevices);

  void onConnectionStateChanged(ChannelState.State state, WSClient.CloseReason reason);

  void sendVideoDevicesList(ArrayList<VideoDevice> devicesList);

  void onFullScreenClicked(String streamName);
}
