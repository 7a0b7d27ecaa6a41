/*
 * Implements Callback for a Cordova plugin by turning each native event into a JSON envelope with
 * an action name and a data object. It delivers every envelope through one long-lived
 * CallbackContext. Each event method builds its payload and hands it to sendResult, which wraps
 * and sends it. JSON errors are printed and the event is dropped, so no method throws to its
 * caller.
 */
package co.evtebex.cordova;

import android.util.Log;

import co.evtebex.ChannelState;
import co.evtebex.audio.AudioManagerInterface;
import co.evtebex.transport.WSClient;
import co.evtebex.video.VideoDevice;

import java.util.ArrayList;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaCallback implements Callback {
  private static final String TAG = "CordovaCallback";
  private static final String MESSAGE_ACTION_FIELD = "action";
  private static final String MESSAGE_DATA_FIELD = "data";
  /**
   * Supplied once at construction; every event for the plugin's lifetime goes through this
   * context, which is why each result keeps it open.
   */
  private CallbackContext callback;

  public CordovaCallback(CallbackContext callback) {
    this.callback = callback;
  }

  @Override
  public void onWebSocketMessage(JSONObject message) {
    sendResult("WebSocket", message);
  }

  @Override
  public void onMicLevel(int level) {
    try {
      JSONObject message = new JSONObject();
      message.put("level", level);
      sendResult("MicrophoneLevel", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMicStateChanged(boolean isEnabled) {
    try {
      JSONObject message = new JSONObject();
      message.put("isEnabled", isEnabled);
      sendResult("MicrophoneState", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void sendMicPermissionStatus(String permissionStatus) {
    try {
      JSONObject message = new JSONObject();
      message.put("status", permissionStatus);
      sendResult("MicrophonePermissionStatus", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void sendLocationPermissionStatus(String permissionStatus) {
    try {
      JSONObject message = new JSONObject();
      message.put("status", permissionStatus);
      sendResult("LocationPermissionStatus", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void sendSelectedAudioDevice(AudioManagerInterface.AudioDevice selectedAudioDevice) {
    try {
      JSONObject message = null;
      // NONE sends a null payload; org.json's put removes a key whose value is null, so that
      // message has no data field at all.
      if (selectedAudioDevice != AudioManagerInterface.AudioDevice.NONE) {
        message = new JSONObject();
        // The id is the enum ordinal, so reordering AudioDevice changes the ids the UI sees and
        // later sends back with SetAudioSource.
        message.put("id", selectedAudioDevice.ordinal());
        message.put("name", selectedAudioDevice.name());
      }
      sendResult("SelectedAudioSource", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void sendAudioDevicesList(Set<AudioManagerInterface.AudioDevice> audioDevices) {
    try {
      JSONObject message = new JSONObject();
      JSONArray sources = new JSONArray();

      // Entries come out in the Set's iteration order, which depends on the Set implementation the
      // caller passes in.
      for (AudioManagerInterface.AudioDevice audioDevice : audioDevices) {
        JSONObject source = new JSONObject();
        source.put("id", audioDevice.ordinal());
        source.put("name", audioDevice.name());
        sources.put(source);
      }

      message.put("sources", sources);
      sendResult("AudioSources", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onConnectionStateChanged(ChannelState.State state, WSClient.CloseReason reason) {
    String stringState;
    // Maps by numeric state value. Anything below REDIRECTING reads as Disconnected, and every
    // value above it other than RECONNECTING reads as Connected, so a new state takes its label
    // from where its value falls.
    if (state.getValue() < ChannelState.State.REDIRECTING.getValue()) {
      stringState = "Disconnected";
    } else if (state.getValue() == ChannelState.State.REDIRECTING.getValue()) {
      stringState = "Redirecting";
    } else if (state.getValue() == ChannelState.State.RECONNECTING.getValue()) {
      stringState = "Reconnecting";
    } else {
      stringState = "Connected";
    }

    try {
      JSONObject message = new JSONObject();
      message.put("state", stringState);

      // The reason code and its optional message are added only when a close reason is given;
      // otherwise only the state is sent.
      if (reason != null) {
        message.put("reason", reason.getReason());
        JSONObject reasonMessage = reason.getMessage();
        if (reasonMessage != null) {
          message.put("message", reasonMessage);
        }
      }

      sendResult("ConnectionState", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void sendVideoDevicesList(ArrayList<VideoDevice> devicesList) {
    try {
      JSONObject message = new JSONObject();
      JSONArray sources = new JSONArray();

      for (VideoDevice videoDevice : devicesList) {
        JSONObject source = new JSONObject();
        // The device name is exposed to the UI under the key uniqueName.
        source.put("uniqueName", videoDevice.getName());
        source.put("type", videoDevice.getType());
        sources.put(source);
      }

      message.put("sources", sources);
      sendResult("VideoSources", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFullScreenClicked(String streamName) {
    try {
      JSONObject message = new JSONObject();
      message.put("streamName", streamName);
      sendResult("FullScreenToggle", message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the payload as {action, data}; a null data leaves out the data key.
   */
  private void sendResult(String action, JSONObject data) {
    try {
      JSONObject message = new JSONObject();
      message.put(MESSAGE_ACTION_FIELD, action);
      message.put(MESSAGE_DATA_FIELD, data);
      PluginResult result = new PluginResult(PluginResult.Status.OK, message);
      // Keeping the callback lets the same CallbackContext deliver later events; without it
      // Cordova releases the callback after this first result.
      result.setKeepCallback(true);
      // The full message, payload included, is logged at debug level.
      Log.d(TAG, "Sending message to UI: " + message.toString());
      callback.sendPluginResult(result);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
