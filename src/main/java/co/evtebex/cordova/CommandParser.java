/*
 * Turns UI command objects into calls on the native WebRTC API. runCommand reads the action and
 * its optional data and parses every field on the calling thread. It then queues the API call or
 * permission check on the supplied thread pool, so it returns before the work runs, and a
 * malformed field throws before anything is queued. SendWebSocket commands go on to
 * handleWebSocketMessages, which dispatches on a nested messageType. Results reach the UI later
 * through the Callback; the return value only says whether the command was recognised.
 */
package co.evtebex.cordova;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.Log;

import co.evtebex.NativeWebRTCAPI;
import co.evtebex.Plugin;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandParser {
  private static final String TAG = "CommandParser";
  private static final String micAccessPermission =
          Manifest.permission.RECORD_AUDIO;
  private static final String[] locationPermissions = {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
  };

  /**
   * Returns false only for an unknown action or for a SendWebSocket whose payload lacks
   * data.messageType. A known action with no data field returns true yet does nothing. A missing
   * action throws JSONException.
   */
  public static boolean runCommand(JSONObject command, final NativeWebRTCAPI api, final Plugin.PermissionHandler permissionHandler,
                                   final Callback callback, ExecutorService threadPool) throws JSONException {
    // Only the action is logged: command data may carry login tokens
    Log.d(TAG, "runCommand: " + command.optString("action"));
    boolean result = true;
    String action = command.getString("action");
    // Stays null when the command has no data field; every case that needs fields checks for that
    // and quietly skips its work.
    JSONObject data = null;
    if (command.has("data")) {
      data = command.getJSONObject("data");
    }

    switch (action) {
      case "SendWebSocket":
        if (data != null) {
          result = handleWebSocketMessages(data, api, threadPool);
        }
        break;
      case "SetConfig":
        if (data != null) {
          final String url = data.getString("backendURL");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.serverConfig(url);
            }
          });
        }
        break;
      case "SetMicrophoneState":
        if (data != null) {
          final boolean isEnabled = data.getBoolean("isEnabled");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.recording(isEnabled);
            }
          });
        }
        break;
      case "SetAudioSource":
        if (data != null) {
          // Read from the same id field that CordovaCallback fills with the audio device's enum
          // ordinal when it sends audio source lists.
          final Integer id = data.getInt("id");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.setAudioDevice(id);
            }
          });
        }
        break;
      case "GetAudioSources":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            api.getAudioDevices();
          }
        });
        break;
      case "GetSelectedAudioSource":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            api.getSelectedAudioDevices();
          }
        });
        break;
      case "GetVideoSources":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            api.getVideoDevices();
          }
        });
        break;
      case "GetMicrophonePermissionStatus":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            // A missing permission is reported as NOT_CHECKED, not REJECTED; REJECTED comes only
            // from the outcome of an explicit request.
            callback.sendMicPermissionStatus(permissionHandler.hasAudioPermission() ?
                    PermissionStatus.ACCEPTED : PermissionStatus.NOT_CHECKED);
          }
        });
        break;
      case "AskForMicrophonePermission":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            // Distinct request codes keep the two permission requests apart.
            permissionHandler.requestPermission(micAccessPermission, Plugin.PermissionHandler.RECORD_AUDIO_CODE, new Plugin.PermissionResult() {
              @Override
              public void onAskPermission(boolean status) {
                callback.sendMicPermissionStatus(status ?
                        PermissionStatus.ACCEPTED : PermissionStatus.REJECTED);
              }
            });
          }
        });
        break;
      case "GetLocationPermissionStatus":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            callback.sendLocationPermissionStatus(permissionHandler.hasLocationPermission()
                    ? PermissionStatus.ACCEPTED
                    : PermissionStatus.NOT_CHECKED);
          }
        });
        break;
      case "AskForLocationPermission":
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            // Coarse and fine location are requested together, and the single boolean outcome
            // becomes one status for the UI.
            permissionHandler.requestPermissions(locationPermissions, Plugin.PermissionHandler.LOCATION_CODE, new Plugin.PermissionResult() {
              @Override
              public void onAskPermission(boolean status) {
                callback.sendLocationPermissionStatus(status ?
                        PermissionStatus.ACCEPTED : PermissionStatus.REJECTED);
              }
            });
          }
        });
        break;
      case "SetVideoSendingPosition":
        if (data != null) {
          // Positions and sizes arrive in dp and are converted to pixels here, before queuing,
          // using the system display density.
          final Point position = new Point(dpToPx(data.getInt("positionX")), dpToPx(data.getInt("positionY")));
          final int width = dpToPx(data.getInt("width"));
          final int height = dpToPx(data.getInt("height"));
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.localVideoPosition(position, width, height);
            }
          });
        }
        break;
      case "SetVideoReceivingPosition":
        if (data != null) {
          final String streamName = data.getString("streamName");
          final Point position = new Point(dpToPx(data.getInt("positionX")), dpToPx(data.getInt("positionY")));
          final int width = dpToPx(data.getInt("width"));
          final int height = dpToPx(data.getInt("height"));
          final boolean isFullScreen = data.getBoolean("isFullScreen");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.remoteVideoPosition(streamName, position, width, height, isFullScreen);
            }
          });
        }
        break;
      case "SetUserVideoSenderStatus":
        if (data != null) {
          final boolean isVideoSender = data.getBoolean("isVideoSender");
          final boolean isActiveBroadcaster = data.getBoolean("isActiveBroadcaster");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.updateVideoSenderStatus(isVideoSender, isActiveBroadcaster);
            }
          });
        }
        break;
      // Unknown actions queue nothing and report false.
      default:
        result = false;
        break;
    }

    return result;
  }

  /**
   * Expects the SendWebSocket data object to wrap a further data object holding messageType, e.g.
   * {data:{messageType:"Logout"}}. Without that nesting nothing is queued and false is returned.
   */
  private static boolean handleWebSocketMessages(JSONObject message, final NativeWebRTCAPI api,
                                                 ExecutorService threadPool) throws JSONException {
    boolean result = false;
    if (message.has("data") && message.getJSONObject("data").has("messageType")) {
      JSONObject data = message.getJSONObject("data");
      final String messageType = data.getString("messageType");
      result = true;
      // Known types are unpacked into typed calls. The two receive calls and StopVideoSending also
      // get the whole outer message, while StartVideoSending gets only the stream name and source
      // type.
      switch (messageType) {
        case "Login":
          final String channel = data.getString("channel");
          final String token = data.getString("token");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.login(channel, token);
            }
          });
          break;
        case "Logout":
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.logout();
            }
          });
          break;
        case "StartVideoReceiving":
          final String streamName = data.getString("streamName");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.startVideoReceiving(streamName, message);
            }
          });
          break;
        case "StopVideoReceiving":
          final String originStreamName = data.getString("streamName");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.stopVideoReceiving(originStreamName, message);
            }
          });
          break;
        case "StartVideoSending":
          final String streamNameSender = data.getString("streamName");
          final String sourceType = data.getString("sourceType");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.startVideoSending(streamNameSender, sourceType);
            }
          });
          break;
        case "StopVideoSending":
          final String streamNameSenderStop = data.getString("streamName");
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.stopVideoSending(streamNameSenderStop, message);
            }
          });
          break;
        // Any other messageType is forwarded untouched and still counts as handled, so any payload
        // carrying a messageType returns true.
        default:
          threadPool.execute(new Runnable() {
            @Override
            public void run() {
              api.passWSMessage(message);
            }
          });
          break;
      }
    }

    return result;
  }

  /**
   * Scales by the system-wide display density and truncates toward zero: with density 1.5, 3 dp
   * gives 4.5 and then 4 px, and 150 dp gives 225 px. Resources.getSystem() means no Context is
   * needed.
   */
  static int dpToPx(final int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }
}
