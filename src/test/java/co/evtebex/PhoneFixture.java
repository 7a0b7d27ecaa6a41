/*
 * Base class for the console tests: each test gets a new Robolectric Phone, and the helpers search
 * its results and backend.received lists. command wraps a JSON object in a one-element array and
 * runs it through Cordova as the NativeWebRTC "execute" action. send and login build on command,
 * and login points the plugin at the Phone's own backend before sending Login. After each test the
 * activity is destroyed, unless the test already did so, and then the phone is closed.
 */
package co.evtebex;

import static org.junit.Assert.assertTrue;

import co.evtebex.console.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone and backend of the console, and the page's calls that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneFixture {
    protected Phone phone;

    @Before
    public void start() throws Exception {
        // The lambda ignores every line the Phone hands it.
        phone = new Phone(line -> { });
    }

    @After
    public void stop() throws Exception {
        // Tests that destroy the activity themselves skip this step.
        if (!phone.activity.isDestroyed()) {
            phone.controller.pause().stop().destroy();
        }
        phone.close();
    }

    protected String command(String json) throws Exception {
        return phone.exec("NativeWebRTC", "execute", "[" + json + "]");
    }

    /**
     * fields must begin with a comma: with ",\"streamName\":\"cam_7\"" the inner data becomes
     * {"messageType":"StartVideoReceiving","streamName":"cam_7"}.
     */
    protected String send(String messageType, String fields) throws Exception {
        return command("{\"action\":\"SendWebSocket\",\"data\":{\"type\":\"external\",\"data\":{\"messageType\":\""
                + messageType + "\"" + fields + "}}}");
    }

    protected void login(String channel) throws Exception {
        command("{\"action\":\"SetConfig\",\"data\":{\"backendURL\":\"" + phone.backend.url() + "\"}}");
        // Both calls run on Cordova's pool: the page, too, logs in only once the config is set.
        phone.await(() -> false, 200);
        send("Login", ",\"channel\":\"" + channel + "\",\"token\":\"Bearer t1\"");
    }

    protected long count(String text) {
        return phone.results.stream().filter(r -> r.message.contains(text)).count();
    }

    protected long received(String text) {
        return phone.backend.received.stream().filter(f -> f.contains(text)).count();
    }

    /**
     * Waits up to 10 s for any result containing text, not just the last one.
     */
    protected void awaitResult(String text) throws Exception {
        assertTrue("no result with " + text + " in " + phone.results, phone.await(() -> count(text) > 0, 10000));
    }

    /**
     * Passes once at least times frames sent to the backend contain text.
     */
    protected void awaitReceived(String text, long times) throws Exception {
        assertTrue("server did not get " + text + " in " + phone.backend.received,
                phone.await(() -> received(text) >= times, 10000));
    }

    protected void loginToLobby() throws Exception {
        login("lobby");
        // The caller continues only when the connection reports Connected and an AudioSources
        // result has arrived.
        awaitResult("\"state\":\"Connected\"");
        awaitResult("AudioSources");
    }
}
