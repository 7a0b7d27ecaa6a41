/*
 * Checks which commands CommandParser.runCommand accepts, passing null for all four of its other
 * arguments. The cases below must return or throw before using those arguments.
 */
package co.evtebex.cordova;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandParserTest {

    private static boolean run(String command) throws JSONException {
        return CommandParser.runCommand(new JSONObject(command), null, null, null, null);
    }

    @Test
    public void unknownActionsAndMessagesWithoutTypeAreRefused() throws JSONException {
        // Refused: an unknown action, and a SendWebSocket whose inner data has no messageType or
        // is missing entirely; SetConfig without data is accepted.
        assertFalse(run("{\"action\":\"Dance\"}"));
        assertFalse(run("{\"action\":\"SendWebSocket\",\"data\":{\"type\":\"external\",\"data\":{}}}"));
        assertFalse(run("{\"action\":\"SendWebSocket\",\"data\":{\"type\":\"external\"}}"));
        assertTrue(run("{\"action\":\"SetConfig\"}"));
    }

    @Test(expected = JSONException.class)
    public void aMissingFieldThrowsBeforeAnythingIsQueued() throws JSONException {
        // data without backendURL throws a JSONException instead of returning false.
        run("{\"action\":\"SetConfig\",\"data\":{\"url\":\"https://b/\"}}");
    }
}
