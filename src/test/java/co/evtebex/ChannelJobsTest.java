/*
 * Exercises the channel against the local backend: each test acts through the fixture's helpers or
 * frames sent from the backend, then waits for frames the backend received and results the page
 * got. Tests that wait on timeouts or backoff raise phone.speed so the Android clock runs faster
 * than real time. The last test calls FetchUser directly and collects its two callbacks.
 */
package co.evtebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.evtebex.transport.rest.FetchUser;
import co.evtebex.transport.rest.UserDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChannelJobsTest extends PhoneFixture {

    @Test
    public void loginLooksUpTheServerConnectsAndAnswersTheAudioOffer() throws Exception {
        loginToLobby();
        // Login frame with the bearer token, service and channel.
        awaitReceived("{\"messageType\":\"Login\",\"token\":\"Bearer t1\",\"service\":\"voice\",\"channel\":\"lobby\"}", 1);
        awaitResult("LoginSuccessful");
        // The audio peer exists only once TURN credentials came: the server's offer is answered.
        awaitReceived("\"type\":\"received_answer\"", 1);
        awaitReceived("\"type\":\"received_candidate\"", 1);
        // The answer frame must carry an audio media section and an answer type.
        assertTrue(phone.backend.received.stream().anyMatch(f -> f.contains("received_answer") && f.contains("m=audio")
                && f.contains("\"type\":\"answer\"")));
    }

    @Test
    public void otherMessagesPassThroughAndLogoutDisconnects() throws Exception {
        loginToLobby();
        // The extra text is added to the message, so this RaiseHand must reach the backend with
        // level 2 inside an external frame.
        send("RaiseHand", ",\"level\":2");
        awaitReceived("{\"type\":\"external\",\"data\":{\"messageType\":\"RaiseHand\",\"level\":2}}", 1);
        send("Logout", "");
        awaitReceived("\"messageType\":\"Logout\"", 1);
        awaitResult("LogoutSuccessful");
        // After logout the page is told it is Disconnected with reason UserLogout.
        awaitResult("\"state\":\"Disconnected\",\"reason\":\"UserLogout\"");
    }

    @Test
    public void heartbeatIsAnsweredAndItsTimeoutReconnects() throws Exception {
        // Heartbeat set to 1 s before login and to 600 s once the first heartbeat is answered,
        // with speed 10: the first heartbeat gets an answer, and the long silence after it must
        // lead to Reconnecting and a second Login.
        phone.backend.heartbeatSeconds = 1;
        loginToLobby();
        awaitReceived("{\"type\":\"external\",\"data\":{\"messageType\":\"Heartbeat\"}}", 1);
        phone.backend.heartbeatSeconds = 600;
        phone.speed = 10;
        awaitResult("\"state\":\"Reconnecting\"");
        awaitReceived("\"messageType\":\"Login\"", 2);
    }

    @Test
    public void closedSocketReconnectsAfterTheBackoff() throws Exception {
        loginToLobby();
        // Closing from the server side must lead to Reconnecting, a second Login and a second
        // Connected state within ten real seconds.
        phone.backend.closeAll();
        awaitResult("\"state\":\"Reconnecting\"");
        awaitReceived("\"messageType\":\"Login\"", 2);
        assertTrue(phone.await(() -> count("\"state\":\"Connected\"") == 2, 10000));
    }

    @Test
    public void redirectLogsIntoTheNewChannelWithAudio() throws Exception {
        loginToLobby();
        awaitReceived("received_answer", 1);
        // A Redirect to the music channel, sent once the lobby's audio answer came; a Login for
        // music and a second audio answer must follow.
        phone.backend.send("{\"type\":\"external\",\"data\":{\"messageType\":\"Redirect\",\"service\":\"voice\",\"channel\":\"music\"}}");
        awaitReceived("\"channel\":\"music\"", 1);
        awaitReceived("received_answer", 2);
    }

    @Test
    public void endingEventsCloseWithoutReconnecting() throws Exception {
        // Booted, Banned and an ErrorMessage are each sent after a fresh lobby login; every one
        // must end in Disconnected with reason WebSocketMessage carrying that message.
        String[] endings = {"{\"messageType\":\"Booted\"}", "{\"messageType\":\"Banned\"}",
                "{\"messageType\":\"ErrorMessage\",\"code\":7,\"disposition\":1}"};
        for (String ending : endings) {
            loginToLobby();
            phone.results.clear();
            phone.backend.send("{\"type\":\"external\",\"data\":" + ending + "}");
            awaitResult("\"state\":\"Disconnected\",\"reason\":\"WebSocketMessage\",\"message\":{\"type\":\"external\",\"data\":" + ending);
        }
        phone.results.clear();
        // Logging into staff must be refused with ChannelIsPrivate.
        login("staff");
        awaitResult("\"state\":\"Disconnected\",\"reason\":\"WebSocketMessage\",\"message\":{\"type\":\"external\",\"data\":{\"messageType\":\"ChannelIsPrivate\"}}");
        // Speed 10 for one real second gives about ten seconds of Android time in which no
        // Reconnecting may appear; the four Logins are three to the lobby and one to staff.
        phone.speed = 10;
        phone.await(() -> false, 1000);
        assertEquals(0, count("Reconnecting"));
        assertEquals(4, received("\"messageType\":\"Login\""));
    }

    @Test
    public void unknownChannelIsTriedAgainOnceTheSocketCloses() throws Exception {
        // An unknown channel must report code 19, then Reconnecting, and a second Login to the
        // same channel.
        login("nowhere");
        awaitResult("\"code\":19");
        awaitResult("\"state\":\"Reconnecting\"");
        awaitReceived("\"channel\":\"nowhere\"", 2);
    }

    @Test
    public void fetchUserGetsDetailsOrAnError() throws Exception {
        List<Object> got = new ArrayList<>();
        FetchUser.UserDetailsListener listener = new FetchUser.UserDetailsListener() {
            @Override
            public void onDetailsFetched(UserDetails details) {
                got.add(details.userId + " " + details.handle);
            }

            @Override
            public void onError(String message) {
                got.add("error");
            }
        };
        // Looks up user 7 and then user 99 with the same token; 7 must give "7 alice" and 99 an
        // error, each within ten real seconds.
        new FetchUser(phone.backend.url(), listener).execute("7", "Bearer t1");
        assertTrue(phone.await(() -> got.size() == 1, 10000));
        new FetchUser(phone.backend.url(), listener).execute("99", "Bearer t1");
        assertTrue(phone.await(() -> got.size() == 2, 10000));
        assertEquals("7 alice", got.get(0));
        assertEquals("error", got.get(1));
    }
}
