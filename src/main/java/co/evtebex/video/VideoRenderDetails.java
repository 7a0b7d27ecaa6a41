/*
 * Bundles the track, player, renderer and capturer of one stream so VideoManager.clearVideo can
 * detach, release and stop them together; every reference is set once in the constructor.
 */
package co.evtebex.video;

import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class VideoRenderDetails {

    private final VideoTrack videoTrack;
    private final VideoPlayer view;
    private final VideoRenderer videoRenderer;
    /**
     * May be null; clearVideo stops it only when one is present.
     */
    private final VideoCapturer capturer;

    public VideoRenderDetails(VideoTrack videoTrack, VideoPlayer view, VideoRenderer videoRenderer, VideoCapturer capturer) {
        this.videoTrack = videoTrack;
        this.view = view;
        this.videoRenderer = videoRenderer;
        this.capturer = capturer;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public VideoRenderer getVideoRenderer() {
        return videoRenderer;
    }

    public VideoPlayer getVideoPlayer() {
        return view;
    }

    public VideoCapturer getCapturer() {
        return capturer;
    }

}
