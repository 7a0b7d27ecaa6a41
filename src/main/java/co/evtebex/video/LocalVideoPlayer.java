/*
 * Manages the local camera preview over the remote video: it starts and stops the outgoing stream
 * through VideoPlayer.Callback, mirrors front-camera video, shows the start, stop and
 * switch-camera buttons as state changes, and enlarges the preview on tap before shrinking it
 * back. The code expects this order: startCamera asks the callback for a stream, setUpVideo then
 * receives the stream name, and onVideoStarted marks it live; stopping goes through onVideoStop.
 * isVideoShowing, cameraSwitching and remoteInFullScreen together decide which buttons are
 * visible, and view changes are posted to the UI thread.
 */
package co.evtebex.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;

import co.evtebex.talk.R;
import co.evtebex.ui.ResizeAnimation;
import co.evtebex.util.RandomString;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.EglBase;

public class LocalVideoPlayer extends VideoPlayer {

    final VideoPlayer.Callback callback;
    private ImageView stopButton;
    private ImageView switchCameraButton;
    private final ArrayList<VideoDevice> cameras;
    private RandomString random;
    String streamName;
    final String TAG = "LocalVideoPlayer";
    /**
     * True from a switch-camera stop until the new stream starts; while set, onVideoChange leaves
     * the start button and renderer alone so they do not flash during the swap, and enlarging does
     * not offer the switch button.
     */
    private boolean cameraSwitching = false;
    private boolean isVideoShowing = false;
    private boolean isVideoEnlarged = false;
    private boolean isVideoSender = false;
    /**
     * After setUpVideo this holds the camera to use next, the opposite of the one streaming; the
     * switch button starts whatever it holds.
     */
    private String camera = "CAMERA_FRONT";
    private ImageView startVideoButton;
    /**
     * Single background thread used only to time the automatic shrink; its task posts the shrink
     * back to the UI thread.
     */
    private ScheduledExecutorService scheduler =  Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending automatic shrink, cancelled at the start of every shrinkLocalVideo.
     */
    private ScheduledFuture shrinkVideoFuture = null;
    private boolean remoteInFullScreen = false;


    LocalVideoPlayer(Activity activity, ViewGroup view, EglBase rootEglBase, ArrayList<VideoDevice> cameras, Callback callback) {
        super(activity, view, rootEglBase, R.layout.local_video_holder, true);

        this.callback = callback;
        this.cameras = cameras;
        this.random = new RandomString(3);
        this.stopButton = videoHolder.findViewById(R.id.stopVideoButton);
        this.switchCameraButton = videoHolder.findViewById(R.id.switchCameraButton);

        // With one camera or none there is nothing to switch to, so the button is removed from
        // layout.
        if (cameras.size() <= 1) {
            this.switchCameraButton.setVisibility(View.GONE);
        }
        this.startVideoButton = videoHolder.findViewById(R.id.startVideoButton);
        startVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any known stream is stopped before the front camera is requested.
                if (streamName != null) {
                    onVideoStop(streamName);
                }
                startCamera("CAMERA_FRONT");
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting cameraSwitching before the stop keeps onVideoChange from showing the
                // start button between the old stream ending and the new one starting.
                if (streamName != null) {
                    cameraSwitching = true;
                    onVideoStop(streamName);
                }
                shrinkLocalVideo();
                // camera already holds the opposite of the streaming camera, flipped by
                // setUpVideo; e.g. while the front camera streams, it is CAMERA_BACK here.
                startCamera(camera);
            }
        });

        // Tapping the preview enlarges it; the shrink follows three seconds after the grow
        // animation ends.
        videoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enlargeLocalVideo();
            }
        });

    }

    void remoteVideoHolderClick(boolean isFullScreen) {
        // In full screen the start button is hidden, so a tap only flashes it through showAndHide,
        // and only while no local video is showing.
        if (isFullScreen && !isVideoShowing) {
            showAndHide(startVideoButton);
        }
    }

    void remoteVideoChanged(final boolean isFullScreen) {
        remoteInFullScreen = isFullScreen;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels a fade still running on the button before its visibility is forced, so
                // the animation cannot override it.
                startVideoButton.animate().cancel();
                if (isFullScreen) {
                    // Removing and re-adding moves the holder to the end of parentView's children,
                    // so it is drawn after, and therefore over, its earlier siblings.
                    parentView.removeView(videoHolder);
                    parentView.addView(videoHolder);
                    startVideoButton.setVisibility(View.GONE);
                } else if (!isVideoShowing) {
                    startVideoButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * After the base class moves the holder, the start button is re-evaluated and any enlargement
     * is undone, since the enlarged geometry was computed from the old position.
     */
    @Override
    public void updatePosition(Point position, int width, int height, boolean fullScreen) {
        super.updatePosition(position, width, height, fullScreen);
        updateSenderButton();
    }

    private void startCamera(String camera) {
        // setUpVideo flips from the camera started, whatever path started it.
        this.camera = camera;
        // Only the front camera preview is mirrored.
        this.svr.setMirror(camera.equals("CAMERA_FRONT"));
        // Each start gets a fresh RandomString suffix, so a restarted camera gets a new stream
        // name rather than reusing the old one.
        callback.onStartLocalVideo("send_" + this.random.nextString(), chooseCamera(camera));
    }

    private void onVideoStop(String streamName) {
        isVideoShowing = false;
        callback.onStopLocalVideo(streamName);
        onVideoChange(false);
    }


    void setUpVideo(final String streamName) {
        this.streamName = streamName;
        // startCamera(CAMERA_FRONT) followed by this line leaves camera as CAMERA_BACK, so the
        // next switch picks the back camera and this line then flips it back to front.
        camera = camera.equals("CAMERA_FRONT") ? "CAMERA_BACK" : "CAMERA_FRONT";
        initSVR();
        // Rebound on each setup so the stop button ends the latest stream; it also resets camera
        // to CAMERA_FRONT.
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shrinkLocalVideo();
                camera = "CAMERA_FRONT";
                onVideoStop(streamName);
            }
        });
    }

    void updateSenderStatus(boolean isVideoSender) {
        setVisibility(isVideoSender);
        this.isVideoSender = isVideoSender;
        // Losing sender status ends any stream this player knows of.
        if (streamName != null && !isVideoSender) {
            onVideoStop(streamName);
        }
        // Skipped while height is 0; updatePosition calls updateSenderButton whenever a size
        // arrives.
        if (height != 0) {
            updateSenderButton();
        }
    }

    private void updateSenderButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Here the start button is shown only when nothing local is showing and the remote
                // video is not full screen.
                if (!isVideoShowing && !remoteInFullScreen) {
                    startVideoButton.setVisibility(View.VISIBLE);
                }
                shrinkLocalVideo();
            }
        });
    }

    void setVisibility(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onVideoChange(final boolean showing) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // During a camera switch the renderer and start button keep their state; only the
                // stop and switch buttons are hidden on the intermediate stop.
                if (!cameraSwitching) {
                    startVideoButton.setVisibility(!showing && !remoteInFullScreen ? View.VISIBLE : View.GONE);
                    svr.setVisibility(showing ?  View.VISIBLE : View.GONE);
                }
                if (!showing) {
                    switchCameraButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Only resets the views; it does not call onStopLocalVideo.
     */
    @Override
    public void cleanUp() {
        Log.d(TAG, "Remove local video view: " + this.streamName);
        onVideoChange(false);
    }

    @Override
    public void onVideoStarted() {
        // Also marks the end of a switch, letting onVideoChange update the start button and
        // renderer again.
        isVideoShowing = true;
        cameraSwitching = false;
        onVideoChange(true);
    }


    /**
     * Returns a size one third of the screen along the video's long side, keeping the frame's
     * aspect ratio; null until a frame size with positive width is known.
     */
    private Point calculateEnlargement() {
        Point screenSize = getScreenSize();
        Point point;
        if (frameSize == null || frameSize.x <= 0) {
            point = null;
        } else {
            // videoAR is height over width: a 640x480 frame on a 1080x1920 screen gives 0.75, so w
            // = 360 and h = 270; a 1000x2000 frame gives 2.0, so h = 640 and w = 320.
            float videoAR = ((float) frameSize.y) / frameSize.x;
            int w, h;
            if (videoAR < 1) { // landscape
                w = screenSize.x / 3;
                h = (int) (w * videoAR);
            } else { // portrait
                h = screenSize.y / 3;
                w = (int) (h / videoAR);
            }
            point = new Point(w, h);
        }
        return point;
    }

    private void enlargeLocalVideo() {
        final Point enlargedVideo = calculateEnlargement();
        // The flag stops a second tap from starting another enlargement while one is active.
        if (enlargedVideo != null && !isVideoEnlarged) {
            isVideoEnlarged = true;
            ResizeAnimation animation = new ResizeAnimation(videoHolder);
            animation.setWidths(width, enlargedVideo.x);
            animation.setHeights(height, enlargedVideo.y);
            // Keeps the bottom edge fixed: with y 1500, height 200 and an enlarged height of 270,
            // the holder moves up to y 1430 as it grows.
            animation.setPositions(position, new Point(position.x, position.y + height - enlargedVideo.y));
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The shrink timer starts only once growth has finished.
                    scheduleShrinkLocalVideo();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            showSlowly(stopButton);
            // The switch button is offered only with a second camera and not mid-switch.
            if (!cameraSwitching && cameras.size() > 1) {
                showSlowly(switchCameraButton);
            }
            videoHolder.startAnimation(animation);
        }

    }

    private void scheduleShrinkLocalVideo() {
        // Waits three seconds on the scheduler thread, then shrinks on the UI thread, because
        // Android views must be changed there.
        shrinkVideoFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shrinkLocalVideo();
                    }
                });
            }
        }, 3, TimeUnit.SECONDS);
    }

    private void shrinkLocalVideo() {
        if (shrinkVideoFuture != null) {
            shrinkVideoFuture.cancel(true);
        }
        // The enlarged size is recomputed from the current frame size, and the animation reverses
        // enlargeLocalVideo's geometry back to width, height and position.
        final Point enlargedVideo = calculateEnlargement();
        if (enlargedVideo != null && isVideoEnlarged) {
            isVideoEnlarged = false;

            ResizeAnimation animation = new ResizeAnimation(videoHolder);
            animation.setWidths(enlargedVideo.x, width);
            animation.setHeights(enlargedVideo.y, height);
            animation.setPositions(new Point(position.x, position.y + height - enlargedVideo.y), position);
            animation.setDuration(300);
            stopButton.setVisibility(View.GONE);
            switchCameraButton.setVisibility(View.GONE);

            videoHolder.startAnimation(animation);
        }

    }

    /**
     * Returns the first device whose type matches; otherwise the loop ends on the last device's
     * name, and an empty list gives null. With [back B, back C] and CAMERA_FRONT the result is C.
     */
    private String chooseCamera(String type) {
        String cameraName = null;
        for (VideoDevice camera : cameras) {
            if (camera.getType().equals(type)) {
                cameraName = camera.getName();
                break;
            } else {
                cameraName = camera.getName();
            }
        }
        return cameraName;
    }

    private void showSlowly(final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts fully transparent so the fade runs from 0 to 1 over 300 ms even if the
                // view was already visible.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1f).setDuration(300);
            }
        });

    }

    private Point getScreenSize() {
        // Size of the default display, the base for the one-third enlargement.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


}
