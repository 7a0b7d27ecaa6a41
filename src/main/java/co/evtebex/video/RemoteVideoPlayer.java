/*
 * Shows one incoming video stream in its own holder view, with a stop button and a full-screen
 * button that appear when the holder is tapped and then fade out. Stop presses, full-screen
 * presses and holder taps are each reported through the Callback. Stop and full-screen reports
 * carry the stream name. The holder-tap report carries the full-screen state set by the last
 * updatePosition, which also keeps the full-screen button's selected state in step.
 */
package co.evtebex.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import co.evtebex.talk.R;

import org.webrtc.EglBase;

public class RemoteVideoPlayer extends VideoPlayer {

    final String TAG = "RemoteVideoPlayer";
    final Callback callback;
    final String streamName;

    private final ImageButton fullScreenButton;
    private final ImageButton stopButton;

    private boolean isFullScreen;

    RemoteVideoPlayer(
        String streamName,
        final Activity activity,
        ViewGroup view,
        EglBase rootEglBase,
        final Callback callback) {

        // Uses the remote holder layout and passes false for isOnTop, so this renderer's surface
        // is not placed in the media-overlay layer.
        super(activity, view, rootEglBase, R.layout.remote_video_holder, false);

        this.callback = callback;
        this.streamName = streamName;

        stopButton = videoHolder.findViewById(R.id.stopVideoButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are hidden before the stop is reported, and the screen orientation
                // is then handed back to the sensor.
                stopButton.setVisibility(View.GONE);
                fullScreenButton.setVisibility(View.GONE);
                onVideoStop(streamName);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        fullScreenButton = videoHolder.findViewById(R.id.fullScreenButton);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onFullScreenClicked(streamName);
            }
        });

        videoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAndHide(stopButton);
                showAndHide(fullScreenButton);
                // Reports the state stored by the last updatePosition call, not one read back from
                // the views.
                callback.remoteVideoHolderClick(isFullScreen);
            }
        });
        // Starts the renderer with the shared EGL context; the holder is made visible only once
        // the first frame is drawn.
        initSVR();
    }

    @Override
    public void updatePosition(Point position, int width, int height, boolean fullScreen) {
        super.updatePosition(position, width, height, fullScreen);
        // Kept for the holder-tap callback, which has no other source for the current full-screen
        // state.
        isFullScreen = fullScreen;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fullScreenButton.setSelected(fullScreen);
            }
        });
    }

    private void onVideoStop(String streamName) {
        callback.onStopRemoteVideo(streamName);
    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoChange(boolean showing) {

    }

    @Override
    public void cleanUp() {
        Log.d(TAG, "Remove remote video view: " + streamName);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removal runs on the UI thread because the holder sits in the activity's view
                // tree; VideoManager.clearVideo releases the renderer separately before calling
                // this.
                parentView.removeView(videoHolder);
            }
        });
    }
}
