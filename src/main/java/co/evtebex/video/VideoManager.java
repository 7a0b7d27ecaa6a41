/*
 * Tracks the video streams of a call and owns their players. Each remote stream gets a new
 * RemoteVideoPlayer, while every local stream reuses the one LocalVideoPlayer made in the
 * constructor. Creating a stream first clears any stream of the same name. The caller then
 * registers the track, player, renderer and capturer through put, and clearVideo later undoes all
 * of that. Player callbacks arrive here and are passed on to the Controls listener, and changes to
 * remote videos are also reported to the local player.
 */
package co.evtebex.video;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.EglBase;

public class VideoManager implements VideoPlayer.Callback {

    private static final String TAG = "VideoManager";

    /**
     * Keyed by stream name; an entry exists only between put and clearVideo.
     */
    final Map<String, VideoRenderDetails> videos;
    final LocalVideoPlayer localVideo;
    final Activity activity;
    final Controls listener;

    private final EglBase rootEglBase;
    private final WebView view;
    /**
     * Names of created streams, added in createVideo and removed in clearVideo.
     */
    private final List<String> streams;

    public void updateSenderStatus(boolean isVideoSender, boolean isBroadcaster) {
        localVideo.updateSenderStatus(isVideoSender);
    }

    public interface Controls {
        void onStartLocalVideo(String streamName, String cameraName);
        void onStopLocalVideo(String streamName);
        void onStopRemoteVideo(String streamName);
        void onFullScreenClicked(String streamName);
    }

    public VideoManager(Activity activity,
                        WebView view,
                        EglBase rootEglBase,
                        ArrayList<VideoDevice> cameras,
                        Controls listener) {

        this.activity = activity;
        this.rootEglBase = rootEglBase;
        this.listener = listener;
        videos = new HashMap<>();
        streams = new ArrayList<>();
        this.view = view;
        localVideo = new LocalVideoPlayer(activity, view, rootEglBase, cameras, this);

    }

    public void updateLocalVideoPosition(Point point, int width, int height) {
        localVideo.updatePosition(point, width, height, false);
    }

    public void updateRemoteVideoPosition(String streamName, Point point, int width, int height, boolean fullScreen) {
        if (videos.containsKey(streamName)) {
            videos.get(streamName).getVideoPlayer().updatePosition(point, width, height, fullScreen);
            // The local player is told the full-screen state on every remote move, not only when
            // that state changes.
            localVideo.remoteVideoChanged(fullScreen);
        }
    }

    void onVideoChange(String streamName, boolean showing) {
        if (videos.containsKey(streamName)) {
            // A hidden stream is reported to the local player as not full screen; a shown one is
            // only passed to its own player.
            if (!showing) {
                localVideo.remoteVideoChanged(false);
            }
            videos.get(streamName).getVideoPlayer().onVideoChange(showing);
        }
    }

    public void onVideoStop(String streamName) {
        clearVideo(streamName);
    }

    @Override
    public void onFullScreenClicked(String streamName) {
        listener.onFullScreenClicked(streamName);
    }

    @Override
    public void onStartLocalVideo(String streamName, String cameraName) {
        listener.onStartLocalVideo(streamName, cameraName);
    }

    @Override
    public void onStopLocalVideo(String streamName) {
        // Unknown or already cleared streams are ignored, so a second stop for the same name does
        // not reach the listener again.
        if (videos.containsKey(streamName)) {
            clearVideo(streamName);
            listener.onStopLocalVideo(streamName);
        }
    }

    @Override
    public void onStopRemoteVideo(String streamName) {
        if (videos.containsKey(streamName)) {
            clearVideo(streamName);
            listener.onStopRemoteVideo(streamName);
            // Runs after clearVideo, so the local player learns that no remote video fills the
            // screen.
            localVideo.remoteVideoChanged(false);
        }
    }

    @Override
    public void remoteVideoHolderClick(boolean isFullScreen) {
        localVideo.remoteVideoHolderClick(isFullScreen);
    }

    public void put(String streamName, VideoRenderDetails videoRenderDetails) {
        Log.d(TAG, "Add video stream: " + streamName);
        videos.put(streamName, videoRenderDetails);
    }

    public VideoPlayer createRemoteVideo(String streamName) {
        Log.d(TAG, "Create remote video: " + streamName);
        createVideo(streamName);
        // The new player is not yet in videos; position updates and stops for it take effect only
        // after put is called with its render details.
        return new RemoteVideoPlayer(streamName, activity, view, rootEglBase, this);
    }

    public VideoPlayer createLocalVideo(String streamName) {
        Log.d(TAG, "Create local video: " + streamName);
        createVideo(streamName);
        localVideo.setUpVideo(streamName);
        return localVideo;
    }

    private void createVideo(String streamName) {
        // Clears any earlier stream of the same name first, so re-creating a stream releases its
        // old renderer and player instead of leaving them attached.
        onVideoStop(streamName);
        streams.add(streamName);
    }

    public synchronized void close() {
        // Iterates over a copy because each clearVideo removes from videos, which would break a
        // loop over the live map.
        HashMap<String, VideoRenderDetails> tempList = new HashMap<>(videos);
        for (String streamName : tempList.keySet()) {
            onVideoStop(streamName);
        }
        localVideo.setVisibility(false);
    }

    /**
     * Synchronized, as close() is: a closing peer clears its stream from the executor while
     * close() clears every stream from the UI thread.
     */
    public synchronized void clearVideo(String streamName) {
        Log.d(TAG, "Receiving video stopped: " + streamName + "  " + videos.containsKey(streamName));
        if (videos.containsKey(streamName)) {
            // Must run before the entry is removed, since onVideoChange does nothing for unknown
            // streams; it also tells the local player that no full-screen remote view remains.
            onVideoChange(streamName, false);
            VideoRenderDetails details = videos.get(streamName);
            // The renderer is detached from the track before the view it draws into is released.
            details.getVideoTrack().removeRenderer(details.getVideoRenderer());
            details.getVideoPlayer().getSVR().release();

            // Only details that carry a capturer have one to stop; an interruption while stopping
            // is printed and cleanup goes on.
            if (details.getCapturer() != null) {
                try {
                    details.getCapturer().stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            videos.remove(streamName);
            // The player's own cleanUp runs after the entry is gone from videos and after its
            // renderer has been released.
            details.getVideoPlayer().cleanUp();
            streams.remove(streamName);
        }
    }
}
