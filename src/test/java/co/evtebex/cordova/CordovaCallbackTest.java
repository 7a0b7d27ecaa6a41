/*
 * Checks the JSON that CordovaCallback sends to the page. The CallbackContext's sendPluginResult
 * is overridden to store each result's message in sent, so the tests compare strings in send
 * order.
 */
package co.evtebex.cordova;

import static org.junit.Assert.assertEquals;

import co.evtebex.ChannelState;
import co.evtebex.audio.AudioManagerInterface;
import co.evtebex.transport.WSClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaCallbackTest {
    private final List<String> sent = new ArrayList<>();
    private final CordovaCallback callback = new CordovaCallback(new CallbackContext("id", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result.getMessage());
        }
    });

    @Test
    public void noSelectedDeviceHasNoData() {
        // NONE gives a result without data; BLUETOOTH carries id 3.
        callback.sendSelectedAudioDevice(AudioManagerInterface.AudioDevice.NONE);
        callback.sendSelectedAudioDevice(AudioManagerInterface.AudioDevice.BLUETOOTH);
        assertEquals("[{\"action\":\"SelectedAudioSource\"}, "
                + "{\"action\":\"SelectedAudioSource\",\"data\":{\"id\":3,\"name\":\"BLUETOOTH\"}}]", sent.toString());
    }

    @Test
    public void connectionStatesAreNamedByTheirOrder() {
        // Sends every state in declared order; the names below need exactly six values, since
        // position 6 is checked for the reason message. The first three states all report
        // Disconnected.
        for (ChannelState.State state : ChannelState.State.values()) {
            callback.onConnectionStateChanged(state, null);
        }
        // With a close reason, its name is added next to the state.
        callback.onConnectionStateChanged(ChannelState.State.DISCONNECTED, WSClient.CloseReason.defined("UserLogout"));
        String[] names = {"Disconnected", "Disconnected", "Disconnected", "Redirecting", "Reconnecting", "Connected"};
        for (int i = 0; i < names.length; i++) {
            assertEquals("{\"action\":\"ConnectionState\",\"data\":{\"state\":\"" + names[i] + "\"}}", sent.get(i));
        }
        assertEquals("{\"action\":\"ConnectionState\",\"data\":{\"state\":\"Disconnected\",\"reason\":\"UserLogout\"}}", sent.get(6));
    }
}
