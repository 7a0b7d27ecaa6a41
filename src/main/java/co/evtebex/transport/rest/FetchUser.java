/*
 * Looks up one user on the backend and delivers its numeric id and handle as a UserDetails.
 * execute formats the users/ path with the given user and starts a RestCallTask with the token as
 * the Authorization header; the response callback parses the JSON body, and transport or parse
 * failures reach onError with the exception message. The task is an AsyncTask, so each instance
 * can execute only once.
 */
package co.evtebex.transport.rest;

import org.json.JSONObject;

public class FetchUser {
    public interface UserDetailsListener {
        void onDetailsFetched(UserDetails details);
        void onError(String message);
    }

    private static String FETCH_USER_URL = "users/%s";

    private final UserDetailsListener listener;
    private final String backendURL;
    private final RestCallTask rest;

    public FetchUser(String backendURL, UserDetailsListener listener) {
        rest = new RestCallTask(new RestCallTask.RestCallListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    // A missing or non-numeric id, or a missing handle, throws here and ends up in
                    // onError.
                    Long id = resp.getLong("id");
                    String handle = resp.getString("handle");
                    listener.onDetailsFetched(new UserDetails(id, handle));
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

    public void execute(String user, String token) {
        String url = String.format(backendURL + FETCH_USER_URL, user);
        rest.execute(url, token);
    }

}
