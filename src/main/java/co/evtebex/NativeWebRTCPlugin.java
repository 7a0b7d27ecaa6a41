/*
 * Cordova bridge for the native WebRTC layer. It creates a Plugin bound to the activity and web
 * view, and forwards activity lifecycle events to it. Each JavaScript call is handed to
 * CommandParser, along with a callback for that call. The class also serves as the Plugin's
 * permission handler, keeping pending permission tasks by request code until Cordova reports the
 * result.
 */
package co.evtebex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.webkit.WebView;

import co.evtebex.cordova.Callback;
import co.evtebex.cordova.CommandParser;
import co.evtebex.cordova.CordovaCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeWebRTCPlugin extends CordovaPlugin implements Plugin.PermissionHandler {
    private Plugin plugin;
    private Callback callback;

    // Following block is responsible for handling permissions
    private SparseArray<Plugin.PermissionResult> mPermissionTasks;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mPermissionTasks = new SparseArray<>();
        // Passing this as the permission handler routes the Plugin's permission requests through
        // the methods below.
        plugin = new Plugin(cordova.getActivity(), this, (WebView) webView.getView());
    }

    @Override
    public void onDestroy() {
        plugin.close();
        super.onDestroy();
    }

    @Override
    public void onPause(boolean multitasking) {
        plugin.onActivityPause();
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        plugin.onActivityResume();
    }

    @Override
    public boolean hasAudioPermission() {
        return hasPermissions(new String[] {Manifest.permission.RECORD_AUDIO});
    }

    @Override
    public boolean hasLocationPermission() {
        return hasPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * The action name is ignored; the command is read from the first argument object.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each call swaps in a new callback, so from now on the Plugin reports through the most
        // recent call's context.
        callback = new CordovaCallback(callbackContext);
        plugin.setCallback(callback);

        return CommandParser.runCommand(args.getJSONObject(0), plugin, this, callback, cordova.getThreadPool());
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        boolean granted = false;
        // Only the first grant result decides the outcome. With an empty result array, the task is
        // neither called nor removed.
        if(grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }

            Plugin.PermissionResult task = mPermissionTasks.get(requestCode);
            if(task != null) {
                task.onAskPermission(granted);
                mPermissionTasks.remove(requestCode);
            }
        }
    }

    @Override
    public void requestPermission(String permission, int requestCode, Plugin.PermissionResult task) {
        requestPermissions(new String[] {permission}, requestCode, task);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, Plugin.PermissionResult task) {
        // If everything is already granted, the task is answered at once, without asking the user.
        if (hasPermissions(permissions) && task != null) {
          task.onAskPermission(true);
          return;
        }

        // A task stored under a request code that is already pending replaces the earlier one, and
        // that earlier task is never answered.
        mPermissionTasks.put(requestCode, task);
        cordova.requestPermissions(this, requestCode, permissions);
    }

    /**
     * All listed permissions must be granted; an empty array counts as granted.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String item : permissions) {
            if (!cordova.hasPermission(item)) {
                return false;
            }
        }
        return true;
    }
}
