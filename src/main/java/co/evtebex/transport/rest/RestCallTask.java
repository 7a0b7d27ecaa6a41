/*
 * Performs one authenticated HTTPS GET on a worker thread and returns the response body as a
 * string. Success is reported from onPostExecute on the main thread, while failures are reported
 * straight from doInBackground on the worker thread; the null result left by a failure then makes
 * onPostExecute skip onResponse.
 */
package co.evtebex.transport.rest;

import android.os.AsyncTask;

import co.evtebex.cordova.Errors;
import co.evtebex.util.IO;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RestCallTask extends AsyncTask<String, Integer, String> {

    public interface RestCallListener {
        void onResponse(String response);
        void onError(String reason);
    }

    private final RestCallListener listener;

    public RestCallTask(RestCallListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try {
            // params[0] is the full URL and params[1] the exact Authorization header value; a
            // non-HTTPS URL fails the cast below and is reported through onError.
            URL url = new URL(params[0]);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.addRequestProperty("Authorization", params[1]);
            con.setRequestMethod("GET");
            con.setConnectTimeout(Errors.NETWORK_TIMEOUT);
            con.setReadTimeout(Errors.NETWORK_TIMEOUT);
            con.connect();
            result = IO.fromStream(con.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
        }
        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            listener.onResponse(result);
        }
    }
}
