/*
 * Unit tests for HornAudioManager on Robolectric's application context with a listener that
 * ignores every callback. The tests read state straight from the manager: device ranking with and
 * without telephony, audio-focus loss and close, and AudioState saved to and read from
 * SharedPreferences.
 */
package co.evtebex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import co.evtebex.audio.AudioManagerInterface.AudioDevice;
import co.evtebex.audio.AudioManagerInterface.AudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HornAudioManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManagerInterface.AudioStateListener listener = new AudioManagerInterface.AudioStateListener() {
        @Override
        public void onAudioDevicesStateChanged() {
        }

        @Override
        public void onAudioFocusChanged(boolean gain) {
        }
    };

    @Test
    public void devicesAreChosenByRank() {
        // With telephony the earpiece exists and is chosen first; the test without it gets only
        // the speaker.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        HornAudioManager audio = new HornAudioManager(context, listener);
        audio.init();
        assertEquals(AudioDevice.EARPIECE, audio.getSelectedAudioDevice());
        audio.wiredHeadset(true);
        assertEquals(AudioDevice.WIRED_HEADSET, audio.getSelectedAudioDevice());
        // While a wired headset is plugged the earpiece leaves the device list, and it returns
        // once the headset is unplugged.
        assertFalse(audio.getAudioDevices().contains(AudioDevice.EARPIECE));
        audio.bluetoothHeadset(true);
        // Bluetooth ranks below a wired headset: connecting it keeps WIRED_HEADSET selected until
        // the wire goes.
        assertEquals(AudioDevice.WIRED_HEADSET, audio.getSelectedAudioDevice());
        audio.wiredHeadset(false);
        assertEquals(AudioDevice.BLUETOOTH, audio.getSelectedAudioDevice());
        assertTrue(audio.getAudioDevices().contains(AudioDevice.EARPIECE));
        // A saved device that is no longer listed leaves the selection alone.
        audio.onActivityPause();
        audio.bluetoothHeadset(false);
        assertEquals(AudioDevice.EARPIECE, audio.getSelectedAudioDevice());
        audio.onActivityResume();
        assertEquals(AudioDevice.EARPIECE, audio.getSelectedAudioDevice());
    }

    @Test
    public void withoutTelephonyTheSpeakerIsTheOnlyDevice() {
        HornAudioManager audio = new HornAudioManager(context, listener);
        audio.init();
        assertEquals(AudioDevice.SPEAKER_PHONE, audio.getSelectedAudioDevice());
        // Headset events on a device without telephony never move the selection off the speaker.
        audio.wiredHeadset(true);
        audio.wiredHeadset(false);
        assertEquals(AudioDevice.SPEAKER_PHONE, audio.getSelectedAudioDevice());
    }

    @Test
    public void aFocusLossKeepsTheAppsSettingsAndCloseGivesFocusBack() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        HornAudioManager audio = new HornAudioManager(context, listener);
        audio.init();
        // init puts the system into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        // A call takes the focus and the phone's settings come back; a pause then saves none of them.
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
        audio.onActivityPause();
        audio.onActivityResume();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        audio.close();
        // close abandons focus with the manager itself as the focus listener.
        assertEquals(audio, shadowOf(manager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void audioStateIsSavedAndReadBack() {
        SharedPreferences preferences = context.getSharedPreferences("test", Context.MODE_PRIVATE);
        // With nothing saved under these preferences the state reads back as fresh.
        assertTrue(AudioState.fromSharedPreferences(preferences).fresh);
        new AudioState(true, true, 2, AudioDevice.WIRED_HEADSET, true).save(preferences);
        AudioState state = AudioState.fromSharedPreferences(preferences);
        assertFalse(state.fresh);
        assertTrue(state.speakerOn && state.microphoneMute);
        assertEquals(2, state.audioMode);
        assertEquals(AudioDevice.WIRED_HEADSET, state.device);
        // A device name that matches no AudioDevice reads back as EARPIECE.
        preferences.edit().putString("audio_state_device", "radio").apply();
        assertEquals(AudioDevice.EARPIECE, AudioState.fromSharedPreferences(preferences).device);
    }
}
