/*
 * Base for a video view that puts a WebRTC SurfaceViewRenderer inside an inflated holder and
 * places that holder over the parent view at absolute coordinates. The constructor inflates and
 * attaches the holder, and subclasses call initSVR to start rendering with the shared EGL context.
 * Position updates and frame-size changes both feed recalculateSize, which fits the renderer
 * inside the holder by comparing aspect ratios. View changes are posted to the UI thread, and
 * subclasses supply the started, change and cleanup hooks.
 */
package co.evtebex.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import co.evtebex.talk.R;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public abstract class VideoPlayer {

    /**
     * Holder size from the last updatePosition; a width of zero until then keeps recalculateSize
     * from fitting anything.
     */
    int width = 0;
    int height = 0;

    Point position;
    /**
     * Resolution of the incoming frames, null until the renderer first reports one.
     */
    Point frameSize;

    final Activity activity;
    final ViewGroup parentView;
    final EglBase egl;
    final boolean isOnTop;
    final RelativeLayout videoHolder;
    final SurfaceViewRenderer svr;

    public VideoPlayer(Activity activity,
                       ViewGroup view,
                       EglBase rootEglBase,
                       int resource,
                       boolean isOnTop) {

        this.activity = activity;
        parentView = view;
        egl = rootEglBase;
        this.isOnTop = isOnTop;

        videoHolder = (RelativeLayout) LayoutInflater.from(activity).inflate(resource, null, false);
        svr = videoHolder.findViewById(R.id.videoPlayer);
        // isOnTop decides whether the surface sits in the media-overlay layer above other surfaces
        // in the window.
        svr.setZOrderMediaOverlay(isOnTop);
        // A transparent surface format lets content behind the surface show through where no video
        // is drawn.
        svr.getHolder().setFormat(PixelFormat.TRANSPARENT);
        svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        svr.setEnableHardwareScaler(true);
        view.addView(videoHolder);
    }

    void initSVR() {
        svr.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("VideoPlayer", "onFirstFrameRendered, displaying video player.");
                        // The holder and renderer are shown only after a frame has actually been
                        // drawn.
                        videoHolder.setVisibility(View.VISIBLE);
                        svr.setVisibility(View.VISIBLE);
                    }
                });

            }
            @Override
            public void onFrameResolutionChanged (int x, int y, int fr) {
                Log.d("VideoPlayer", "onFrameResolutionChanged, x: " + x + ", y: " + y);
                // Stores the new resolution and refits the renderer before the subclass is
                // notified.
                frameSize = new Point(x,y);
                recalculateSize();
                onVideoStarted();
            }
        });
    }

    public abstract void onVideoStarted();
    public abstract void onVideoChange(boolean showing);


    void showAndHide(final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling any running fade and showing the view again restarts the timer, so
                // repeated taps keep the view on screen.
                view.animate().cancel();
                view.setVisibility(View.VISIBLE);

                // After a 2000 ms delay the view fades out over 300 ms; at the end it is hidden
                // and its alpha is reset to 1, so the next show is fully opaque.
                view.animate().alpha(0).
                        setDuration(300).
                        setStartDelay(2000).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.setVisibility(View.GONE);
                                view.setAlpha(1);
                            }
                        });
            }
        });
    }

    public void updatePosition(Point position, int width, int height, boolean fullScreen) {
        this.width = width;
        this.height = height;
        this.position = position;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Places the holder at position with the given size; this relies on the parent
                // laying out children by AbsoluteLayout params.
                videoHolder.setLayoutParams(
                        new AbsoluteLayout.LayoutParams(
                                width,
                                height,
                                position.x,
                                position.y
                ));
                recalculateSize();
            }
        });
    }

    private void recalculateSize() {
        // Nothing can be fitted until both a frame size and a holder width are known, and these
        // checks also keep the divisions below from using a zero width.
        if (frameSize == null || frameSize.x <= 0 || width <= 0) {
            return;
        }

        // Both ratios are height over width. Example: a 300 by 400 holder gives 400/300 ≈ 1.33 and
        // 640 by 480 frames give 480/640 = 0.75, which is smaller, so the renderer matches the
        // holder's width, wraps its height and is centered with space above and below.
        float containerAR = (float) height / width;
        float videoAR = (float) frameSize.y / frameSize.x;

        // A zero or negative height leaves the current renderer layout as it is.
        if (videoAR <= 0 || containerAR <= 0) return;

        RelativeLayout.LayoutParams svrLayout;
        if (videoAR < containerAR) {
            svrLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Frames whose ratio is equal to or taller than the holder's fill its height and are
            // centered across its width.
            svrLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        svrLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                svr.setLayoutParams(svrLayout);
            }
        });
    }

    public SurfaceViewRenderer getSVR() {
        return svr;
    }

    public abstract void cleanUp();

    /**
     * Events raised by players; VideoManager implements them and forwards most of them to its
     * listener.
     */
    public interface Callback {
        void onFullScreenClicked(String streamName);
        void onStartLocalVideo(String streamName, String cameraName);
        void onStopLocalVideo(String streamName);
        void onStopRemoteVideo(String streamName);
        void remoteVideoHolderClick(boolean isFullScreen);
    }

}
