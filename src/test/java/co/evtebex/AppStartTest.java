package co.evtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.evtebex.console.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void cordovaLoadsBothPluginsFromConfig() throws Exception {
        phone = new Phone(System.out::println);
        String mic = phone.exec("NativeWebRTC", "execute", "[{\"action\":\"GetMicrophonePermissionStatus\"}]");
        String sensors = phone.exec("Sensors", "getState", "[]");
        assertTrue(phone.await(() -> phone.results.size() == 2, 5000));
        for (Phone.Result result : phone.results) {
            if (result.callbackId.equals(mic)) {
                assertEquals("OK", result.status);
                assertTrue(result.message, result.message.contains("\"action\":\"MicrophonePermissionStatus\""));
                assertTrue(result.message, result.message.contains("\"status\":\"NOT_CHECKED\""));
            } else {
                assertEquals(sensors, result.callbackId);
                assertEquals("ERROR", result.status);
            }
        }
    }
}
