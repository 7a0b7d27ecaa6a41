/*
 * Tests ChannelState's transitions directly, without a device or backend. Login and redirect are
 * refused before onConfig; redirecting and reconnecting keep their state through a login until ICE
 * servers arrive; and a failed TURN fetch still calls back, with an empty server list, and caches
 * nothing.
 */
package co.evtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.evtebex.ChannelState.State;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class ChannelStateTest {

    @Test
    public void loginIsRefusedBeforeConfig() {
        ChannelState channel = new ChannelState();
        assertFalse(channel.onLogin("lobby", "t"));
        assertFalse(channel.onRedirect());
        assertEquals(State.INIT, channel.getState());
    }

    @Test
    public void redirectAndReconnectKeepTheirStateThroughLoginUntilCredentials() {
        ChannelState channel = new ChannelState();
        channel.onConfig("https://b/");
        assertEquals(State.DISCONNECTED, channel.getState());
        // ICE servers fetched before any login are refused.
        assertFalse(channel.onFetchedIceServers(Collections.emptyList()));
        channel.onLogin("lobby", "t");
        assertEquals(State.LOGIN, channel.getState());
        channel.onRedirect();
        channel.onLogin("music", "t");
        assertEquals(State.REDIRECTING, channel.getState());
        assertEquals("music", channel.getChannel());
        // Closing with false while redirecting keeps REDIRECTING; only fetched ICE servers make
        // the channel connected.
        channel.onChannelClose(false);
        assertEquals(State.REDIRECTING, channel.getState());
        channel.onFetchedIceServers(Collections.emptyList());
        assertTrue(channel.isConnected());
        // Closing with true once connected moves to RECONNECTING, and a login then keeps that
        // state and counts as logged in.
        channel.onChannelClose(true);
        assertEquals(State.RECONNECTING, channel.getState());
        channel.onLogin("music", "t");
        assertEquals(State.RECONNECTING, channel.getState());
        assertTrue(channel.isLoggedIn());
        // Closing with false after that goes to DISCONNECTED and ends the login.
        channel.onChannelClose(false);
        assertEquals(State.DISCONNECTED, channel.getState());
        assertFalse(channel.isLoggedIn());
    }

    @Test
    public void aFailedTurnFetchGoesOnWithNoServersAndCachesNone() throws Exception {
        ChannelState channel = new ChannelState();
        // Nothing listens on port 1, so the request fails.
        channel.onConfig("https://localhost:1/");
        channel.onLogin("lobby", "t");
        List<List<PeerConnection.IceServer>> fetched = new CopyOnWriteArrayList<>();
        channel.fetchTurnCredentials(fetched::add);
        // Polls for up to about ten real seconds, since the fetch calls back asynchronously.
        for (int i = 0; i < 1000 && fetched.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Exactly one callback, carrying an empty server list, and getIceServers stays null.
        assertEquals(Collections.singletonList(Collections.emptyList()), fetched);
        assertNull(channel.getIceServers());
    }
}
