/*
 * Tests the console's video flow end to end, from page commands, backend messages and taps on the
 * native video views. views() returns a text description of the players, with position, size and
 * which controls are visible, and viewsShow polls it. The backend's received frames prove what the
 * plugin sent. Sending tests answer the camera permission prompt with answerPermission after
 * startSending's short wait.
 */
package co.evtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoJobsTest extends PhoneFixture {
    /**
     * The description of a remote player placed at 10,20 and sized 160x120 by
     * SetVideoReceivingPosition.
     */
    private static final String REMOTE = "remote visible at 10,20 size 160x120 videoPlayer=visible";

    private boolean viewsShow(String text) throws Exception {
        // Returns true so that callers can wrap it in assertTrue; a failure is already asserted
        // here.
        assertTrue(text + " not in " + phone.views(), phone.await(() -> phone.views().contains(text), 5000));
        return true;
    }

    private void startSending(String stream, String camera) throws Exception {
        send("StartVideoSending", ",\"streamName\":\"" + stream + "\",\"sourceType\":\"" + camera + "\"");
        // The pause lets the command raise its permission prompt before the caller answers it.
        phone.await(() -> false, 300);
    }

    @Test
    public void videoSourcesListBothCameras() throws Exception {
        // No login is needed; the back camera is listed first, with uniqueName "0", and the front
        // camera with "1".
        command("{\"action\":\"GetVideoSources\"}");
        awaitResult("{\"action\":\"VideoSources\",\"data\":{\"sources\":[{\"uniqueName\":\"0\",\"type\":\"CAMERA_BACK\"},"
                + "{\"uniqueName\":\"1\",\"type\":\"CAMERA_FRONT\"}]}}");
    }

    @Test
    public void receivedVideoShowsUntilEitherSideStopsIt() throws Exception {
        loginToLobby();
        send("StartVideoReceiving", ",\"streamName\":\"cam_7\"");
        awaitReceived("\"messageType\":\"StartVideoReceiving\",\"streamName\":\"cam_7\"", 1);
        // Two frames must end with the stream name: the StartVideoReceiving message and one more,
        // and some frame must carry received_answer for cam_7.
        awaitReceived("\"streamName\":\"cam_7\"}", 2);
        assertTrue(phone.backend.received.stream().anyMatch(f -> f.contains("received_answer") && f.contains("cam_7")));
        command("{\"action\":\"SetVideoReceivingPosition\",\"data\":{\"streamName\":\"cam_7\",\"positionX\":10,"
                + "\"positionY\":20,\"width\":160,\"height\":120,\"isFullScreen\":false}}");
        assertTrue(viewsShow(REMOTE));
        send("StopVideoReceiving", ",\"streamName\":\"cam_7\"");
        awaitReceived("\"messageType\":\"StopVideoReceiving\"", 1);
        // Stopping the stream removes its view, leaving the web view with a single child.
        assertTrue(phone.await(() -> phone.webView.getChildCount() == 1, 5000));
        send("StartVideoReceiving", ",\"streamName\":\"cam_8\"");
        assertTrue(viewsShow("remote visible"));
        // Here the backend stops the stream instead of the page, and the view must go the same
        // way.
        phone.backend.send("{\"type\":\"external\",\"data\":{\"messageType\":\"ReceivingVideoStopped\",\"streamName\":\"cam_8\"}}");
        assertTrue(phone.await(() -> phone.webView.getChildCount() == 1, 5000));
    }

    @Test
    public void sentVideoNeedsTheCameraAndStopsOnEitherSide() throws Exception {
        loginToLobby();
        command("{\"action\":\"SetVideoSendingPosition\",\"data\":{\"positionX\":5,\"positionY\":300,\"width\":90,\"height\":120}}");
        startSending("send_1", "1");
        // A refused camera permission means the backend never gets StartVideoSending.
        phone.answerPermission(false);
        phone.await(() -> false, 500);
        assertEquals(0, received("StartVideoSending"));
        startSending("send_1", "1");
        phone.answerPermission(true);
        awaitReceived("{\"messageType\":\"StartVideoSending\",\"streamName\":\"send_1\"}", 1);
        awaitReceived("\"streamName\":\"send_1\"}", 2);
        assertTrue(viewsShow("local visible at 5,300 size 90x120 videoPlayer=visible"));
        // Enlarged by a tap to a third of the 320 px wide screen, at 1280x720's aspect.
        phone.tap("videoPlayer", 0);
        // The bottom edge stays where it was: 106 × 720 / 1280 = 59.6 rounds down to 59, and 300 +
        // 120 − 59 = 361.
        assertTrue(viewsShow("local visible at 5,361 size 106x59"));
        send("StopVideoSending", ",\"streamName\":\"send_1\"");
        awaitReceived("\"messageType\":\"StopVideoSending\"", 1);
        // After the stop the player is hidden and the start button is shown in its place.
        assertTrue(viewsShow("videoPlayer=hidden startVideoButton=visible"));
        // No permission answer is given for this second stream before its player shows.
        startSending("send_2", "0");
        assertTrue(viewsShow("videoPlayer=visible"));
        phone.backend.send("{\"type\":\"external\",\"data\":{\"messageType\":\"VideoSendingStopped\",\"streamName\":\"send_2\"}}");
        assertTrue(viewsShow("videoPlayer=hidden startVideoButton=visible"));
    }

    @Test
    public void senderStatusAndPositionsPlaceTheViews() throws Exception {
        loginToLobby();
        // Being a sender shows the local view; turning it off later stops send_1 and hides the
        // view.
        command("{\"action\":\"SetUserVideoSenderStatus\",\"data\":{\"isVideoSender\":true,\"isActiveBroadcaster\":false}}");
        assertTrue(viewsShow("local visible"));
        startSending("send_1", "1");
        phone.answerPermission(true);
        assertTrue(viewsShow("videoPlayer=visible"));
        command("{\"action\":\"SetUserVideoSenderStatus\",\"data\":{\"isVideoSender\":false,\"isActiveBroadcaster\":false}}");
        awaitReceived("{\"messageType\":\"StopVideoSending\",\"streamName\":\"send_1\"}", 1);
        assertTrue(viewsShow("local hidden"));
        send("StartVideoReceiving", ",\"streamName\":\"cam_7\"");
        assertTrue(viewsShow("remote visible"));
        command("{\"action\":\"SetVideoReceivingPosition\",\"data\":{\"streamName\":\"cam_7\",\"positionX\":10,"
                + "\"positionY\":20,\"width\":160,\"height\":120,\"isFullScreen\":true}}");
        assertTrue(viewsShow(REMOTE));
        // A receiving position with isFullScreen true marks the full-screen button as selected.
        assertTrue(phone.activity.findViewById(co.evtebex.talk.R.id.fullScreenButton).isSelected());
    }

    @Test
    public void theViewsButtonsDriveTheStreams() throws Exception {
        loginToLobby();
        command("{\"action\":\"SetUserVideoSenderStatus\",\"data\":{\"isVideoSender\":true,\"isActiveBroadcaster\":false}}");
        command("{\"action\":\"SetVideoSendingPosition\",\"data\":{\"positionX\":5,\"positionY\":300,\"width\":90,\"height\":120}}");
        assertTrue(viewsShow("local visible at 5,300"));
        // The second argument picks among views sharing the id; 0 here is the local view's button.
        phone.tap("startVideoButton", 0);
        phone.await(() -> false, 300);
        phone.answerPermission(true);
        awaitReceived("{\"messageType\":\"StartVideoSending\",\"streamName\":\"send_", 1);
        assertTrue(viewsShow("videoPlayer=visible"));
        phone.tap("videoPlayer", 0);
        assertTrue(viewsShow("size 106x59"));
        phone.tap("switchCameraButton", 0);
        // Switching cameras sends one StopVideoSending and a second StartVideoSending, and the
        // enlarged view goes back to its set 90x120.
        awaitReceived("StartVideoSending", 2);
        assertEquals(1, received("StopVideoSending"));
        assertTrue(viewsShow("size 90x120"));
        phone.tap("videoPlayer", 0);
        assertTrue(viewsShow("size 106x59"));
        // No tap is made here: the enlarged view shrinks back to 90x120 on its own within 6 s.
        assertTrue(phone.await(() -> phone.views().contains("size 90x120"), 6000));
        phone.tap("stopVideoButton", 0);
        awaitReceived("StopVideoSending", 2);
        send("StartVideoReceiving", ",\"streamName\":\"cam_7\"");
        assertTrue(viewsShow("remote visible"));
        phone.tap("fullScreenButton", 0);
        // The full-screen tap is reported back to the page, not to the backend.
        awaitResult("{\"action\":\"FullScreenToggle\",\"data\":{\"streamName\":\"cam_7\"}}");
        // Index 1 is the remote view's stop button, so this stops receiving cam_7.
        phone.tap("stopVideoButton", 1);
        awaitReceived("{\"messageType\":\"StopVideoReceiving\",\"streamName\":\"cam_7\"}", 1);
    }
}
