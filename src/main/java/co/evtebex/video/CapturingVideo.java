/*
 * Chooses between the Camera2 and Camera1 WebRTC camera APIs for the given activity and builds
 * VideoCapturer instances from them. useCamera2 decides the API on every call, getCameras returns
 * a fresh enumerator for that API, createCapturer opens a named device through it, and
 * createVideoCapturer picks a device itself, preferring front-facing ones. captureToTexture is
 * fixed to false, so Camera1 capturers are built without texture capture.
 */
package co.evtebex.video;

import android.app.Activity;
import android.util.Log;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;

public class CapturingVideo {
    private static final String TAG = "CapturingVideo";
    private final Activity activity;
    private final boolean captureToTexture;

    public CapturingVideo(Activity activity) {
        captureToTexture = false;
        this.activity = activity;
    }

    /**
     * Returns null when no camera could be opened, so callers have to handle a null capturer.
     */
    public VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        if (useCamera2()) {
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(activity));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture));
        }
        if (videoCapturer == null) {
            Log.e(TAG, "Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    public CameraEnumerator getCameras() {
        // Creates the camera enumerator for the supported camera API.
        CameraEnumerator enumerator;
        if (useCamera2()) {
            enumerator = new Camera2Enumerator(activity);
        } else {
            enumerator = new Camera1Enumerator(this.captureToTexture);
        }
        return enumerator;
    }

    /**
     * deviceName should come from getCameras().getDeviceNames(); the null argument means no camera
     * event handler is attached.
     */
    public VideoCapturer createCapturer(String deviceName) {
        // Creates camera capturer.
        Logging.d(TAG, "Creating  camera capturer for: " + deviceName);
        return getCameras().createCapturer(deviceName, null);
    }

    /**
     * Creates a capturer for the first front facing camera that can be opened,
     * otherwise for the first other camera that can be opened.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Two passes over the same list: with devices back 0 and front 1, the first pass tries 1,
        // and only if that capturer is null does the second pass try 0. An empty list skips both
        // loops and returns null.
        final String[] deviceNames = enumerator.getDeviceNames();

        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;

    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(activity);
    }

}
