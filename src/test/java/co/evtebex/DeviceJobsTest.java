/*
 * Runs the console's emulated phone through PhoneFixture and checks how it reports and changes
 * audio devices, the microphone, permissions and the proximity wake lock. Most tests log into the
 * lobby first, then send NativeWebRTC commands or Android broadcasts. Each then waits for the JSON
 * the plugin reports in phone.results and checks the emulated AudioManager or wake lock. awaitLast
 * checks only the newest result, so it tests what the plugin said last, not merely that it said it
 * once.
 */
package co.evtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class DeviceJobsTest extends PhoneFixture {
    /**
     * The start of a SelectedAudioSource result, up to the id value; tests append the id and name,
     * as in "1,\"name\":\"EARPIECE\"}".
     */
    private static final String SELECTED = "\"SelectedAudioSource\",\"data\":{\"id\":";

    private AudioManager audio() {
        return (AudioManager) phone.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Polls for up to 5000 ms until the last result contains text; the failure message lists every
     * result so far.
     */
    private void awaitLast(String text) throws Exception {
        assertTrue("last result is not " + text + ": " + phone.results, phone.await(() -> !phone.results.isEmpty()
                && phone.results.get(phone.results.size() - 1).message.contains(text), 5000));
    }

    @Test
    public void audioSourcesAreListedAndChosen() throws Exception {
        loginToLobby();
        command("{\"action\":\"GetSelectedAudioSource\"}");
        // Right after login the earpiece, id 1, is the selected device.
        awaitResult(SELECTED + "1,\"name\":\"EARPIECE\"}");
        command("{\"action\":\"SetAudioSource\",\"data\":{\"id\":0}}");
        awaitLast(SELECTED + "0,\"name\":\"SPEAKER_PHONE\"}");
        assertTrue(audio().isSpeakerphoneOn());
        // Choosing id 7 must add no result: after it and GetAudioSources the count grows by one,
        // the AudioSources reply only.
        int before = phone.results.size();
        command("{\"action\":\"SetAudioSource\",\"data\":{\"id\":7}}");
        command("{\"action\":\"GetAudioSources\"}");
        awaitLast("{\"action\":\"AudioSources\"");
        assertEquals(before + 1, phone.results.size());
    }

    @Test
    public void headsetsReplaceTheEarpieceByRank() throws Exception {
        loginToLobby();
        phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        awaitLast(SELECTED + "2,\"name\":\"WIRED_HEADSET\"}");
        // The result just before the new selection must not name EARPIECE, so a plugged headset
        // takes the earpiece's place instead of joining it.
        assertFalse(phone.results.get(phone.results.size() - 2).message.contains("EARPIECE"));
        phone.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        awaitLast(SELECTED + "1,\"name\":\"EARPIECE\"}");
        Intent bluetooth = new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        phone.broadcast(bluetooth.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        awaitLast(SELECTED + "3,\"name\":\"BLUETOOTH\"}");
        phone.broadcast(bluetooth.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        awaitLast(SELECTED + "1,\"name\":\"EARPIECE\"}");
        // A headset gone within the second its connection waits is never reported.
        phone.broadcast(new Intent(bluetooth).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        phone.broadcast(new Intent(bluetooth).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // The 300 ms wait with phone.speed raised covers the wait a connection takes, so a late
        // BLUETOOTH report would show up as the last result.
        phone.speed = 10;
        phone.await(() -> false, 300);
        awaitLast(SELECTED + "1,\"name\":\"EARPIECE\"}");
    }

    @Test
    public void microphoneStateIsSetAndSent() throws Exception {
        loginToLobby();
        command("{\"action\":\"SetMicrophoneState\",\"data\":{\"isEnabled\":false}}");
        awaitResult("{\"action\":\"MicrophoneState\",\"data\":{\"isEnabled\":false}}");
    }

    @Test
    public void permissionsAreAskedAndReported() throws Exception {
        // No login is needed: permission status is answered before any connection, starting as
        // NOT_CHECKED.
        command("{\"action\":\"GetLocationPermissionStatus\"}");
        awaitResult("\"LocationPermissionStatus\",\"data\":{\"status\":\"NOT_CHECKED\"}");
        command("{\"action\":\"AskForLocationPermission\"}");
        // The 300 ms pause lets the request reach the permission prompt before the test answers
        // it.
        phone.await(() -> false, 300);
        phone.answerPermission(false);
        awaitResult("\"LocationPermissionStatus\",\"data\":{\"status\":\"REJECTED\"}");
        command("{\"action\":\"AskForMicrophonePermission\"}");
        phone.await(() -> false, 300);
        phone.answerPermission(true);
        awaitResult("\"MicrophonePermissionStatus\",\"data\":{\"status\":\"ACCEPTED\"}");
        command("{\"action\":\"GetMicrophonePermissionStatus\"}");
        // ACCEPTED must appear twice, once in the reply to the request and once in the reply to
        // GetMicrophonePermissionStatus.
        assertTrue(phone.await(() -> count("ACCEPTED") == 2, 5000));
    }

    @Test
    public void pauseSavesTheAudioStateThatResumeRestoresAndDestroyClosesAll() throws Exception {
        loginToLobby();
        command("{\"action\":\"SetAudioSource\",\"data\":{\"id\":0}}");
        awaitLast(SELECTED + "0,");
        phone.controller.pause();
        // The speaker is turned off behind the plugin's back while paused; resume must switch it
        // on again from the saved state.
        audio().setSpeakerphoneOn(false);
        phone.controller.resume();
        assertTrue(audio().isSpeakerphoneOn());
        // Destroying the activity must send Logout to the backend, put the audio mode back to
        // MODE_NORMAL and hide the web view's first child.
        phone.controller.pause().stop().destroy();
        awaitReceived("\"messageType\":\"Logout\"", 1);
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertEquals(View.GONE, phone.webView.getChildAt(0).getVisibility());
    }

    @Test
    public void proximityOnTheEarpieceHoldsTheWakeLock() throws Exception {
        loginToLobby();
        phone.sensor("PROXIMITY", 0f);
        phone.await(() -> false, 300);
        // At normal speed the near reading does not take the wake lock within 300 ms; with speed
        // raised it does within 2000 ms.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        phone.speed = 10;
        assertTrue(phone.await(() -> ShadowPowerManager.getLatestWakeLock().isHeld(), 2000));
        phone.sensor("PROXIMITY", 5f);
        // A far reading of 5 releases the lock at once, with no wait.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        command("{\"action\":\"SetAudioSource\",\"data\":{\"id\":0}}");
        awaitLast(SELECTED + "0,");
        // On the speaker, id 0, a near reading no longer takes the wake lock.
        phone.sensor("PROXIMITY", 0f);
        phone.await(() -> false, 300);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
