// Stand-in for the WebRTC Android library (org.webrtc), which has no build that runs on the JVM:
// only the members this project calls, with plain behaviour that lets its code run.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Draws nothing: it reports the first frame and each new frame size that it gets between init and release. */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private RendererCommon.RendererEvents events;
    private int frameWidth;
    private int frameHeight;
    private boolean firstFrame;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        frameWidth = 0;
        frameHeight = 0;
        firstFrame = true;
    }

    public synchronized void release() {
        events = null;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (events == null) {
            return;
        }
        if (frame.width != frameWidth || frame.height != frameHeight) {
            frameWidth = frame.width;
            frameHeight = frame.height;
            events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
        }
        if (firstFrame) {
            firstFrame = false;
            events.onFirstFrameRendered();
        }
    }
}
