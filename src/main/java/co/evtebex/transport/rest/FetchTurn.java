/*
 * Fetches TURN credentials for a channel from the backend and turns them into WebRTC ICE servers.
 * The constructor wires a RestCallTask whose callbacks parse the JSON body and forward either a
 * server list or an error message to the TurnListener, and execute builds the request URL and
 * starts that task. The task is an AsyncTask created once per instance, so execute can run only
 * once per FetchTurn; a second call makes AsyncTask throw.
 */
package co.evtebex.transport.rest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class FetchTurn {
    public interface TurnListener {
        void onCredentialsFetched(List<PeerConnection.IceServer> credentials);
        void onError(String message);
    }

    /**
     * Formatted with the channel id and appended directly to backendURL, so for channel abc the
     * request goes to backendURL followed by channels/abc/turn/credentials.
     */
    private static String FETCH_TURN_URL = "channels/%s/turn/credentials";

    private final TurnListener listener;
    private final String backendURL;
    private final RestCallTask rest;

    public FetchTurn(String backendURL, TurnListener listener) {
        // The callbacks capture the constructor argument rather than the field, so they work even
        // though the fields are assigned afterwards.
        rest = new RestCallTask(new RestCallTask.RestCallListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    JSONArray arr = resp.getJSONArray("uris");
                    String username = resp.getString("username");
                    String password = resp.getString("password");
                    // Every entry in uris becomes its own IceServer sharing the one username and
                    // password; an empty array yields an empty list rather than an error.
                    List<PeerConnection.IceServer> servers = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String url = arr.optString(i);
                        servers.add(new PeerConnection.IceServer(url, username, password));
                    }
                    listener.onCredentialsFetched(servers);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String reason) {
                listener.onError(reason);
            }
        });
        this.backendURL = backendURL;
        this.listener = listener;
    }

    public void execute(String channelID, String token) {
        String url = String.format(backendURL + FETCH_TURN_URL, channelID);
        rest.execute(url, token);
    }
}
