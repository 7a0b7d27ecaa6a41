/*
 * Declares the three callbacks an event source uses to report headset and SCO changes, with the
 * types shared by the audio code: a fixed rank per output device, a listener for device and focus
 * changes, a saved audio state and the device enum. AudioState moves its settings to and from
 * SharedPreferences under fixed keys, storing the device by its display name and reading it back
 * through AudioDevice.fromString.
 */
package co.evtebex.audio;

import android.content.SharedPreferences;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

public interface AudioManagerInterface {

    /**
     * Interface fields are static and final, so one map serves every implementer. Higher wins when
     * a device is picked automatically: wired headset 3, Bluetooth 2, earpiece 1, speaker 0. NONE
     * has no entry.
     */
    Map<AudioDevice, Integer> devicesRank = new HashMap<AudioDevice, Integer>() {{
        put(AudioDevice.SPEAKER_PHONE, 0);
        put(AudioDevice.EARPIECE, 1);
        put(AudioDevice.BLUETOOTH, 2);
        put(AudioDevice.WIRED_HEADSET, 3);
    }};

    void bluetoothHeadset(boolean pluggedIn);
    void bluetoothSCOConnected();
    void wiredHeadset(boolean pluggedIn);

    interface AudioStateListener {
        void onAudioDevicesStateChanged();
        void onAudioFocusChanged(boolean gain);
    }

    class AudioState {
        private static String SPEAKER_KEY = "audio_state_speaker";
        private static String MIC_KEY = "audio_state_microphone";
        private static String MODE_KEY = "audio_state_audioMode";
        private static String DEVICE_KEY = "audio_state_device";

        public boolean speakerOn;
        public boolean microphoneMute;
        public int audioMode;
        public AudioDevice device;

        /**
         * True when the preferences held no saved device; init then ignores device and picks by
         * rank.
         */
        public boolean fresh;

        public AudioState(boolean speakerOn, boolean microphoneMute, int audioMode, AudioDevice device, boolean fresh) {
            this.speakerOn = speakerOn;
            this.microphoneMute = microphoneMute;
            this.audioMode = audioMode;
            this.device = device;
            this.fresh = fresh;
        }

        public static AudioState fromSharedPreferences(SharedPreferences sp) {
            AudioState state = defaultState();
            boolean freshState = !sp.contains(DEVICE_KEY);
            boolean speaker = sp.getBoolean(SPEAKER_KEY, state.speakerOn);
            boolean mic = sp.getBoolean(MIC_KEY, state.microphoneMute);
            int mode = sp.getInt(MODE_KEY, state.audioMode);
            // A missing key yields the default device's name, so EARPIECE; a stored name matching
            // no device also falls back to EARPIECE.
            String lastUsedDevice = sp.getString(DEVICE_KEY, state.device.getName());
            AudioDevice device = AudioDevice.fromString(lastUsedDevice, state.device);
            return new AudioState(speaker, mic, mode, device, freshState);
        }

        public static AudioState defaultState() {
            return new AudioState(false, false, AudioManager.MODE_IN_COMMUNICATION, AudioDevice.EARPIECE, true);
        }

        public void save(SharedPreferences sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SPEAKER_KEY, speakerOn);
            editor.putBoolean(MIC_KEY, microphoneMute);
            editor.putInt(MODE_KEY, audioMode);
            // Stores the display name, such as wired headset, not the constant name, since
            // fromString matches display names. fresh is not stored; it is derived on load.
            editor.putString(DEVICE_KEY, device.name);
            editor.apply();
        }
    }

    enum AudioDevice {
        SPEAKER_PHONE("speaker_phone"), EARPIECE("earpiece"), WIRED_HEADSET("wired headset"), BLUETOOTH("bluetooth"), NONE("audio not initialized");

        private String name;

        AudioDevice(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares display names ignoring case; null or unknown text returns fallback, since
         * equalsIgnoreCase(null) is false.
         */
        public static AudioDevice fromString(String text, AudioDevice fallback) {
            for(AudioDevice d: AudioDevice.values()) {
                if (d.name.equalsIgnoreCase(text)) {
                    return d;
                }
            }
            return fallback;
        }
    }
}
