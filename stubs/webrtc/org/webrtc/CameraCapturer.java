// Stand-in for the WebRTC Android library (org.webrtc), which has no build that runs on the JVM:
// only the members this project calls, with plain behaviour that lets its code run.
package org.webrtc;

/** A camera's capturer: frames of the asked size, at the asked rate, through its video source. */
class CameraCapturer implements CameraVideoCapturer {
    final String deviceName;
    VideoSource source;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (source != null) {
            source.startFeed(width, height, framerate);
        }
    }

    @Override
    public void stopCapture() {
        if (source != null) {
            source.stopFeed();
        }
    }
}
