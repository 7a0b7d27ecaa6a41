/*
 * Turns system broadcasts about Bluetooth SCO audio, Bluetooth headset connections and wired
 * headset plugging into calls on the AudioManagerInterface it was built with. init registers one
 * receiver for each kind of event with the Context and keeps each receiver in a field. close first
 * drops any pending delayed headset report from the main-thread Handler, then unregisters each
 * receiver still held and clears its field. A Bluetooth headset connection reaches the audio
 * manager one second late; its disconnection, an SCO connection and any wired plug change are
 * passed on at once.
 */
package co.evtebex.audio;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AudioDevicesEventsHelper {
    private static final String TAG = "AudioDevicesEventsHelper";

    /**
     * Receives every forwarded event; receivers registered without a Handler run onReceive on the
     * main thread, so calls into it arrive there.
     */
    private final AudioManagerInterface audioManager;
    private final Context context;
    // Holds the delayed headset report, so a disconnect or close can drop it before it runs.
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each receiver field is null before init and after close; the unregister methods check it, so
     * close leaves alone any receiver that was never registered.
     */
    private BroadcastReceiver bluetoothSCOReceiver;
    private BroadcastReceiver wiredHeadsetReceiver;
    private BroadcastReceiver bluetoothReceiver;

    public AudioDevicesEventsHelper(AudioManagerInterface audioManager, Context context) {
        this.audioManager = audioManager;
        this.context = context;
    }

    public void init() {
        registerForBluetoothSCOStateIntentBroadcast();
        registerForBluetoothDeviceIntentBroadcast();
        registerForWiredHeadsetIntentBroadcast();
    }

    public void close() {
        // Dropped first, so a headset connection posted less than a second before close is never
        // reported to the closed audio manager.
        handler.removeCallbacksAndMessages(null);
        unregisterForBluetoothIntentBroadcast();
        unregisterForBluetoothSCOStateIntentBroadcast();
        unregisterForWiredHeadsetIntentBroadcast();
    }

    private void registerForBluetoothSCOStateIntentBroadcast() {
        IntentFilter filter;
        // The AudioManager constant exists from API 14 on; older releases get the action by its
        // literal name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        } else {
            filter = new IntentFilter("android.media.SCO_AUDIO_STATE_CHANGED");
        }
        bluetoothSCOReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as disconnected. Only a connected state is forwarded;
                // connecting, disconnected and unknown values are only logged.
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                String state;
                switch (scoState) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        state = "connected";
                        audioManager.bluetoothSCOConnected();
                        break;

                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        state = "connecting";
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        state = "disconnected";
                        break;

                    default:
                        state = "invalid state";
                        break;
                }
                // sb is true when the intent is the sticky broadcast replayed at registration
                // rather than a fresh event.
                Log.d(TAG, "Bluetooth SCO BroadcastReceiver.onReceive: "
                        + "a=" + intent.getAction()
                        + ", s=" + state
                        + ", sb=" + isInitialStickyBroadcast());

            }
        };

        context.registerReceiver(bluetoothSCOReceiver, filter);
    }

    private void unregisterForBluetoothSCOStateIntentBroadcast() {
        if (bluetoothSCOReceiver != null) {
            context.unregisterReceiver(bluetoothSCOReceiver);
            bluetoothSCOReceiver = null;
        }
    }

    private void registerForBluetoothDeviceIntentBroadcast() {
        // Headset profile connection changes; the state extra holds a BluetoothProfile state.
        IntentFilter bluetoothFilter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as disconnected, which cancels any pending report and
                // reports the headset gone. Connecting and disconnecting states match neither
                // branch below and only reach the log.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Log.d(TAG, "Bluetooth device BroadcastReceiver.onReceive:"
                        + " s= " + (state == BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected")
                        + ", a=" + intent.getAction()
                        + ", sb=" + isInitialStickyBroadcast());
                // A connected headset is reported after a one second delay
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // The handler runs on the main thread, where onReceive runs too.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each connected event posts its own report, so two within a second
                            // give two calls.
                            audioManager.bluetoothHeadset(true);
                        }
                    }, 1000);
                }
                else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    // Dropping the pending report first keeps a connect followed within a second
                    // by a disconnect from ending as connected.
                    handler.removeCallbacksAndMessages(null);
                    audioManager.bluetoothHeadset(false);
                }
            }
        };

        context.registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    private void unregisterForBluetoothIntentBroadcast() {
        if (bluetoothReceiver != null) {
            context.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    private void registerForWiredHeadsetIntentBroadcast() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        wiredHeadsetReceiver = new BroadcastReceiver() {
            // Values of the state and microphone extras of ACTION_HEADSET_PLUG.
            private static final int STATE_UNPLUGGED = 0;
            private static final int STATE_PLUGGED = 1;
            private static final int HAS_NO_MIC = 0;
            private static final int HAS_MIC = 1;

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra reads as unplugged and is forwarded as such.
                int state = intent.getIntExtra("state", STATE_UNPLUGGED);
                int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);

                Log.d(TAG, "HeadSet BroadcastReceiver.onReceive: "
                        + "a=" + intent.getAction()
                        + ", s=" + (state == STATE_UNPLUGGED ? "unplugged" : "plugged")
                        + ", m=" + (microphone == HAS_MIC ? "mic" : "no mic")
                        + ", sb=" + isInitialStickyBroadcast());

                // The microphone flag is only logged; only states 0 and 1 are forwarded, and any
                // other state is logged as an error.
                switch (state) {
                    case STATE_UNPLUGGED:
                        audioManager.wiredHeadset(false);
                        break;
                    case STATE_PLUGGED:
                        audioManager.wiredHeadset(true);
                        break;
                    default:
                        Log.e(TAG, "Invalid state");
                        break;
                }

            }
        };

        context.registerReceiver(wiredHeadsetReceiver, filter);
    }

    private void unregisterForWiredHeadsetIntentBroadcast() {
        if (wiredHeadsetReceiver != null) {
            context.unregisterReceiver(wiredHeadsetReceiver);
            wiredHeadsetReceiver = null;
        }
    }
}
