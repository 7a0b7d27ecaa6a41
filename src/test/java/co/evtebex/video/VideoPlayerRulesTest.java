/*
 * Tests the rules of the local video player and of VideoManager on a plain Robolectric activity
 * with a WebView as parent. Each player comes from a new VideoManager built with the given cameras
 * and a Controls stub that records starts and stops in calls. Frames of a chosen size are rendered
 * into the player's surface, and the main looper is then run so the layout it queues takes effect.
 */
package co.evtebex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import co.evtebex.talk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerRulesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WebView parent = new WebView(activity);
    private final List<String> calls = new ArrayList<>();
    private final VideoManager.Controls controls = new VideoManager.Controls() {
        @Override
        public void onStartLocalVideo(String streamName, String cameraName) {
            calls.add("start " + cameraName);
        }

        @Override
        public void onStopLocalVideo(String streamName) {
            calls.add("stop local " + streamName);
        }

        @Override
        public void onStopRemoteVideo(String streamName) {
            calls.add("stop remote " + streamName);
        }

        @Override
        public void onFullScreenClicked(String streamName) {
        }
    };

    private LocalVideoPlayer player(VideoDevice... cameras) {
        activity.setContentView(parent);
        // setContentView attaches the parent first; the manager gets a mutable copy of the
        // cameras.
        return new VideoManager(activity, parent, EglBase.create(), new ArrayList<>(Arrays.asList(cameras)), controls).localVideo;
    }

    private void frame(LocalVideoPlayer player, int width, int height) {
        player.getSVR().renderFrame(new VideoRenderer.I420Frame(width, height, 0));
        // Runs the main thread for 500 ms so work queued by the frame applies before the layout is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String svrSize(LocalVideoPlayer player) {
        ViewGroup.LayoutParams params = player.getSVR().getLayoutParams();
        // Android's MATCH_PARENT is -1 and WRAP_CONTENT is -2.
        return params.width + "x" + params.height;
    }

    @Test
    public void theVideoFillsTheSideItsAspectReaches() {
        LocalVideoPlayer player = player();
        player.setUpVideo("send_1");
        player.updatePosition(new Point(0, 0), 400, 300, false);
        frame(player, 1280, 720);
        // 1280x720 (1.78) is wider than the 400x300 holder (1.33), so the width fills; 640x480
        // matches the holder's 1.33 exactly and the height fills.
        assertEquals("-1x-2", svrSize(player));
        frame(player, 640, 480);
        assertEquals("-2x-1", svrSize(player));
        // With a holder height of 0 the height fills even for a wide 1280x720 frame.
        player.updatePosition(new Point(0, 0), 400, 0, false);
        frame(player, 1280, 720);
        assertEquals("-2x-1", svrSize(player));
    }

    @Test
    public void aPortraitVideoEnlargesToAThirdOfTheScreenHeight() {
        LocalVideoPlayer player = player();
        player.setUpVideo("send_1");
        player.updatePosition(new Point(10, 300), 60, 80, false);
        frame(player, 480, 640);
        player.videoHolder.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) player.videoHolder.getLayoutParams();
        // The enlarged height is 156 and the width 156 × 480 / 640 = 117; the bottom edge is kept,
        // so y = 300 + 80 − 156 = 224.
        assertEquals("10,224 117x156", at.x + "," + at.y + " " + at.width + "x" + at.height);
    }

    @Test
    public void theStartButtonFallsBackToAnotherCamera() {
        player(new VideoDevice("0", VideoDevice.Type.CAMERA_BACK)).videoHolder.findViewById(R.id.startVideoButton).performClick();
        player().videoHolder.findViewById(R.id.startVideoButton).performClick();
        // With a back camera the start button asks for camera "0"; with no cameras it asks with
        // null.
        assertEquals("[start 0, start null]", calls.toString());
    }

    @Test
    public void unknownStreamsAreLeftAlone() {
        // A manager without cameras, used only with a stream name it never set up.
        VideoManager manager = new VideoManager(activity, parent, EglBase.create(), new ArrayList<>(), controls);
        manager.clearVideo("nope");
        manager.onStopLocalVideo("nope");
        manager.onStopRemoteVideo("nope");
        manager.updateRemoteVideoPosition("nope", new Point(0, 0), 10, 10, true);
        // None of these calls reaches the controls or adds an entry for the stream.
        assertEquals(0, calls.size());
        assertNull(manager.videos.get("nope"));
    }
}
