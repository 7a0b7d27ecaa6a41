/*
 * Routes call audio between earpiece, speaker, wired headset and Bluetooth SCO, and keeps two
 * snapshots of system audio settings. The phone's snapshot is taken at init and put back on close
 * or focus loss; the app's is saved to SharedPreferences and reapplied on resume or focus gain.
 * init captures the phone state, loads the app state, requests voice-call focus, builds the set of
 * available devices from current hardware, starts the event helper and selects a device. After
 * that the helper's callbacks add and remove devices: a new device takes over only if it outranks
 * the selection, and losing the selected one falls back to the best remaining.
 */
package co.evtebex.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HornAudioManager implements AudioManagerInterface, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "HornAudioManager";

    private static final String PREF_NAME = "horn__audio_preferences";

    private final Context context;
    private final AudioManager audioManager;
    private final AudioStateListener listener;
    private final AudioDevicesEventsHelper audioDevicesEvents;
    private final SharedPreferences sharedPref;

    /**
     * Starts as defaults and is overwritten by the system's current settings in init.
     */
    private AudioState phoneSavedAudioState = AudioState.defaultState();
    /**
     * Null until init; loaded from preferences there and in restoreAudio.
     */
    private AudioState appSavedAudioState;

    /**
     * Outputs available right now; setAudioDevice ignores any device not in this set.
     */
    private final Set<AudioDevice> audioDevices = new HashSet<>();
    private AudioDevice selectedAudioDevice = AudioDevice.EARPIECE;

    private boolean started = false;
    /**
     * True while focus is lost: the phone's settings are then applied, and they are not the app's
     * to save.
     */
    private boolean focusLost = false;

    public HornAudioManager(Context context, AudioStateListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioDevicesEvents = new AudioDevicesEventsHelper(this, context);
        sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Every construction wipes the saved app state, so it only carries over between init,
        // pauses, focus changes and close of this instance.
        sharedPref.edit().clear().apply();
    }

    /**
     * Overwrites the given snapshot in place with the system's current mode, speaker and mute
     * flags; the device comes from this manager's selection, not the system.
     */
    private void storeState(AudioState state) {
        Log.d(TAG, "Store audio state "
                +"\n AudioMode: "+audioManager.getMode()
                +"\n SpeakerOn: "+audioManager.isSpeakerphoneOn()
                +"\n MicrophoneMute: "+audioManager.isMicrophoneMute()
                +"\n Device: "+selectedAudioDevice
        );
        state.audioMode = audioManager.getMode();
        state.speakerOn = audioManager.isSpeakerphoneOn();
        state.microphoneMute = audioManager.isMicrophoneMute();
        state.device = selectedAudioDevice;
    }

    /**
     * Applies mode, speaker and mute only; the saved device is left to callers, which pass it to
     * setAudioDevice. Null does nothing.
     */
    private void restoreState(AudioState state) {
        if (state != null) {
            Log.d(TAG, "Restore audio state "
                    +"\n AudioMode: "+state.audioMode
                    +"\n SpeakerOn: "+state.speakerOn
                    +"\n MicrophoneMute: "+state.microphoneMute
                    +"\n Device: "+state.device);
            audioManager.setMode(state.audioMode);
            setSpeakerphoneOn(state.speakerOn);
            audioManager.setMicrophoneMute(state.microphoneMute);
        }
    }

    public void init() {
        Log.d(TAG, "Init AudioManager");
        // Captured before focus is requested or any setting changes, so it holds the phone's own
        // values.
        storeState(phoneSavedAudioState);
        appSavedAudioState = AudioState.fromSharedPreferences(sharedPref);
        // Set before anything below changes system settings, so close puts the phone back even
        // after a failed init.
        started = true;
        try {
            requestAudioFocus();
            restoreState(appSavedAudioState);
            // Set before devices are added so addAudioDevice ranks against the saved device; its
            // return values are unused here, since the choice is made below.
            selectedAudioDevice = appSavedAudioState.device;

            if (hasEarpiece()) {
                addAudioDevice(AudioDevice.EARPIECE);
                addAudioDevice(AudioDevice.SPEAKER_PHONE);
            } else {
                addAudioDevice(AudioDevice.SPEAKER_PHONE);
            }

            if (isWiredHeadsetConnected()) {
                addAudioDevice(AudioDevice.WIRED_HEADSET);
                // A plugged headset takes the earpiece's place, as wiredHeadset(true) does later.
                removeAudioDevice(AudioDevice.EARPIECE);
            }
            if (isBluetoothHeadsetConnected()) {
                addAudioDevice(AudioDevice.BLUETOOTH);
            }

            // Registered only after the initial set is built; sticky broadcasts replayed at
            // registration then reach the callbacks like new events.
            audioDevicesEvents.init();

            // Example: a first run with a wired headset is fresh with speaker and headset listed,
            // so the rank choice picks the headset (3). A saved Bluetooth device no longer
            // connected also falls to the rank choice.
            if (!appSavedAudioState.fresh && audioDevices.contains(appSavedAudioState.device)) {
                Log.d(TAG, "Set saved audio device: "+ appSavedAudioState.device.getName());
                setAudioDevice(appSavedAudioState.device);
            } else {
                // no usable saved device, pick the highest ranked one
                AudioDevice device = chooseAudioDevice();
                Log.d(TAG, "Select audio device with highest priority: "+ device.getName());
                setAudioDeviceSilent(device);
            }

        } catch (Exception e) {
            // Any failure is only logged; started stays true so close still restores the phone
            // state.
            Log.e(TAG, "Audio init failed", e);
        }
    }

    /**
     * Reapplies the last saved app state and device; before init the device set is empty, so no
     * device changes.
     */
    public void onActivityResume() {
        Log.d(TAG, "onActivityResume");
        requestAudioFocus();
        restoreAudio();
    }

    public void onActivityPause() {
        Log.d(TAG, "onActivityPause");
        // Null until init has run, so a pause before init saves nothing. Nor does a pause while
        // focus is lost, as the phone's settings are applied then.
        if (appSavedAudioState != null && !focusLost) {
            storeState(appSavedAudioState);
            appSavedAudioState.save(sharedPref);
        }
    }

    private void requestAudioFocus() {
        focusLost = false;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter
                .getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    private boolean isWiredHeadsetConnected() {
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    public void close() {
        Log.d(TAG, "Closing AudioManager");
        if (started) {
            try {
                // Emptied first; with no devices, setAudioDevice ignores every request until init
                // rebuilds the set.
                audioDevices.clear();

                // Saved before SCO is stopped, so the stored device is the one that was in use.
                // While focus is lost the app's settings were saved at the loss already.
                if (!focusLost) {
                    storeState(appSavedAudioState);
                    appSavedAudioState.save(sharedPref);
                }
                audioManager.stopBluetoothSco();
                audioManager.abandonAudioFocus(this);

                // Unregisters the receivers and drops a pending Bluetooth report, so the delayed
                // report cannot fire later.
                audioDevicesEvents.close();
                // reset to previous state
                restoreState(phoneSavedAudioState);

            } catch (Exception e) {
                Log.e(TAG, "Audio close failed", e);
            }
            started = false;
        }
    }

    private void setSpeakerphoneOn(boolean enabled) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    private void setBluetoothScoOn(boolean enable) {
        if (audioManager != null) {
            audioManager.setBluetoothScoOn(enable);
        }
    }

    public Set<AudioDevice> getAudioDevices() {
        return Collections.unmodifiableSet(new HashSet<>(audioDevices));
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    /**
     * Only starts SCO when it is not on already; the route switches in bluetoothSCOConnected once
     * the link reports connected. A NullPointerException here is logged as no connected device.
     */
    private void startBluetooth() {
        if (audioManager != null && !audioManager.isBluetoothScoOn()) {
            try {
                audioManager.startBluetoothSco();
            } catch (NullPointerException e) {
                Log.d(TAG, "startBluetoothSco() failed. no bluetooth device connected.");
            }
        }
    }

    private void stopBluetooth() {
        if (audioManager != null && audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
        }
    }

    @Override
    public void bluetoothHeadset(boolean pluggedIn) {
        if (pluggedIn) {
            addAndSetAudioDevice(AudioDevice.BLUETOOTH);
        } else {
            removeAndSetAudioDevice(AudioDevice.BLUETOOTH);
        }
    }

    @Override
    public void bluetoothSCOConnected() {
        setBluetoothScoOn(true);
        setSpeakerphoneOn(false);
    }

    @Override
    public void wiredHeadset(boolean pluggedIn) {
        if (pluggedIn) {
            addAndSetAudioDevice(AudioDevice.WIRED_HEADSET);
            removeAndSetAudioDevice(AudioDevice.EARPIECE);
        } else {
            if (hasEarpiece()) {
                addAndSetAudioDevice(AudioDevice.EARPIECE);
            }
            removeAndSetAudioDevice(AudioDevice.WIRED_HEADSET);
        }
    }

    /**
     * The listener is told even when nothing changed, such as a device already in the set.
     */
    private void addAndSetAudioDevice(AudioDevice device) {
        if (addAudioDevice(device)) {
            setAudioDevice(device);
        }
        onAudioManagerChangedState();
    }

    /**
     * True only when the device is new and outranks the selection. Example: with earpiece (1)
     * selected, adding Bluetooth (2) returns true; adding speaker (0) lists it but returns false.
     */
    private boolean addAudioDevice(AudioDevice device) {
        if (!audioDevices.contains(device)) {
            audioDevices.add(device);
            if (devicesRank.get(device) > devicesRank.get(selectedAudioDevice)) {
                return true;
            }
        }
        return false;
    }

    private void removeAndSetAudioDevice(AudioDevice device) {
        if (removeAudioDevice(device)) {
            // Reselects silently, leaving one notification for the whole change below.
            setAudioDeviceSilent(chooseAudioDevice());
        }
        onAudioManagerChangedState();
    }

    /**
     * True only when the removed device was the selected one; selectedAudioDevice itself is left
     * for the caller to replace.
     */
    private boolean removeAudioDevice(AudioDevice device) {
        if (audioDevices.contains(device)) {
            audioDevices.remove(device);
            if (this.selectedAudioDevice == device) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from speaker (rank 0) and keeps the highest ranked device in the set; with an empty
     * set it returns speaker, which setAudioDevice then ignores.
     */
    private AudioDevice chooseAudioDevice() {
        AudioDevice selected = AudioDevice.SPEAKER_PHONE;
        for (AudioDevice d: audioDevices) {
            if (AudioManagerInterface.devicesRank.get(d) > devicesRank.get(selected)) {
                selected = d;
            }
        }
        return selected;
    }

    private void setAudioDeviceSilent(AudioDevice device) {
        setAudioDevice(device, true);
    }

    public void setAudioDevice(AudioDevice device) {
        setAudioDevice(device, false);
    }

    private void setAudioDevice(AudioDevice device, boolean silent) {
        Log.d(TAG, "setAudioDevice(device=" + device + ")");
        if (audioDevices.contains(device)) {
            switch (device) {
                case SPEAKER_PHONE:
                    stopBluetooth();
                    setBluetoothScoOn(false);
                    setSpeakerphoneOn(true);
                    selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
                    break;
                case EARPIECE:
                    stopBluetooth();
                    setBluetoothScoOn(false);
                    setSpeakerphoneOn(false);
                    selectedAudioDevice = AudioDevice.EARPIECE;
                    break;
                case WIRED_HEADSET:
                    stopBluetooth();
                    setBluetoothScoOn(false);
                    setSpeakerphoneOn(false);
                    selectedAudioDevice = AudioDevice.WIRED_HEADSET;
                    break;
                case BLUETOOTH:
                    // Only starts SCO; the speaker and the SCO flag switch when
                    // bluetoothSCOConnected is called.
                    startBluetooth();
                    selectedAudioDevice = AudioDevice.BLUETOOTH;
                    break;
                default:
                    Log.e(TAG, "Invalid audio device selection");
                    break;
            }
            if (!silent) onAudioManagerChangedState();
        }
    }

    private boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void onAudioManagerChangedState() {
        Log.d(TAG, "onAudioDevicesStateChanged: devices=" + audioDevices + ", selected=" + selectedAudioDevice);

        if (listener != null) listener.onAudioDevicesStateChanged();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(TAG, "AUDIOFOCUS LOSS: " + focusChange);
            // save current used audio settings
            if (listener != null) listener.onAudioFocusChanged(false);
            // Stored before the phone's state is restored, so the saved values are the app's.
            storeState(appSavedAudioState);
            appSavedAudioState.save(sharedPref);
            // From here onActivityPause and close skip saving, as the system now holds the phone's
            // settings.
            focusLost = true;
            // restore audio settings for phone
            restoreState(phoneSavedAudioState);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Log.d(TAG, "AUDIOFOCUS LOSS: " + focusChange);
            storeState(appSavedAudioState);
            appSavedAudioState.save(sharedPref);
        } else if (focusChange > 0) {
            Log.d(TAG, "AUDIOFOCUS GAIN: " + focusChange);
            focusLost = false;
            restoreAudio();
        }
    }

    /**
     * Reloads the app state from preferences, applies mode, speaker and mute, then selects its
     * device, which tells the listener when that device is available.
     */
    private void restoreAudio() {
        if (listener != null) listener.onAudioFocusChanged(true);
        appSavedAudioState = AudioState.fromSharedPreferences(sharedPref);
        restoreState(appSavedAudioState);
        setAudioDevice(appSavedAudioState.device);
    }
}
