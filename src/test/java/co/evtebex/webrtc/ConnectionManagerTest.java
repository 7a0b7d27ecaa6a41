package co.evtebex.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.evtebex.NativeWebRTCAPI;
import co.evtebex.cordova.Errors;
import co.evtebex.util.JobExecutor;

import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final Recorder app = new Recorder();
    private final ConnectionManager manager = new ConnectionManager(new JobExecutor(), RuntimeEnvironment.getApplication(),
            app.of(NativeWebRTCAPI.class), new HeartBeatManager(null, new Recorder().of(WebRTCClient.class)));

    private long logins() {
        return app.calls.stream().filter(c -> c.startsWith("login ")).count();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void oneReconnectAtATimeWithGrowingBackoff() {
        // Before a backend URL and init there is nothing to reconnect to.
        assertFalse(manager.reconnect(Errors.NO_NETWORK));
        manager.setBackendUrl("https://b/");
        manager.init("voice", "lobby", "t", URI.create("wss://s/"));
        assertTrue(manager.reconnect(Errors.NO_NETWORK));
        // A second reconnect is refused while the first is still waiting.
        assertFalse(manager.reconnect(Errors.HEART_BEAT_TIMEOUT));
        idle(999);
        assertEquals(0, logins());
        // The first retry logs in after exactly 1000 ms.
        idle(1);
        assertEquals("login [lobby, t]", app.calls.get(app.calls.size() - 1));
        manager.webSocketConnected();
        // Once the socket is connected a new reconnect is accepted, and its wait has grown to 2000
        // ms.
        assertTrue(manager.reconnect(Errors.HEART_BEAT_TIMEOUT));
        idle(1999);
        assertEquals(1, logins());
        idle(1);
        assertEquals(2, logins());
        manager.closeConnection();
        // After closeConnection no reconnect is started.
        assertFalse(manager.reconnect(Errors.NO_NETWORK));
    }
}
