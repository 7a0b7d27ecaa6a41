/*
 * Checks that both plugins answer after start: a microphone status command gets an OK result
 * reporting NOT_CHECKED, and a Sensors getState call with an empty argument list gets an ERROR
 * result.
 */
package co.evtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.evtebex.console.Phone;

import org.junit.Test;

public class AppStartTest extends PhoneFixture {

    @Test
    public void cordovaLoadsBothPluginsFromConfig() throws Exception {
        String mic = command("{\"action\":\"GetMicrophonePermissionStatus\"}");
        String sensors = phone.exec("Sensors", "getState", "[]");
        // Waits up to five real seconds for both results, then matches each by its callback id.
        assertTrue(phone.await(() -> phone.results.size() == 2, 5000));
        for (Phone.Result result : phone.results) {
            if (result.callbackId.equals(mic)) {
                assertEquals("OK", result.status);
                assertEquals("{\"action\":\"MicrophonePermissionStatus\",\"data\":{\"status\":\"NOT_CHECKED\"}}", result.message);
            } else {
                assertEquals(sensors, result.callbackId);
                assertEquals("ERROR", result.status);
            }
        }
    }
}
