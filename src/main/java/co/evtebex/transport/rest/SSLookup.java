/*
 * Looks up a url and mode for a channel through the channels/<id>/proxyfor path. execute formats
 * the URL and starts a RestCallTask with the token as Authorization; the response callback reads
 * the url and mode strings from the JSON body and passes them to onSSFind, while transport or
 * parse failures reach onError with the exception message. As with the other fetchers, each
 * instance can execute only once.
 */
package co.evtebex.transport.rest;

import org.json.JSONObject;

public class SSLookup {
    public interface SSLookupListener {
        void onSSFind(String ssUrl, String mode);
        void onError(String message);
    }

    private static String LOOK_UP_URL = "channels/%s/proxyfor";

    private final SSLookupListener listener;
    private final String backendURL;
    private final RestCallTask rest;

    public SSLookup(String backendURL, SSLookupListener listener) {
        rest = new RestCallTask(new RestCallTask.RestCallListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    String ssUrl = resp.getString("url");
                    String mode = resp.getString("mode");
                    listener.onSSFind(ssUrl, mode);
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

    public void execute(String channelId, String token) {
        String url = String.format(backendURL + LOOK_UP_URL, channelId);
        rest.execute(url, token);
    }
}
