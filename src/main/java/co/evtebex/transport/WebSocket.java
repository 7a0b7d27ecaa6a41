/*
 * Adapts the Java-WebSocket client to WebSocketInterface. The constructor opens a TLS socket and
 * starts connecting, and the library's open, message, close and error callbacks pass straight to
 * the WebSocketListener. Sending is skipped when the socket is not open, and disconnect closes the
 * connection.
 */
package co.evtebex.transport;

import android.util.Log;

import co.evtebex.cordova.Errors;
import co.evtebex.transport.ssl.TLSSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocket extends WebSocketClient implements WebSocketInterface {

    private final String TAG = "WebSocket";
    private WebSocketListener listener;

    public WebSocket(URI serverUri, WebSocketListener listener) {
        // Uses RFC 6455 framing, no extra headers, and a connect timeout of 1000 milliseconds.
        super(serverUri, new Draft_6455(), new HashMap<String, String>(), 1000);
        this.listener = listener;
        Log.i(TAG, "Try to connect with" + serverUri);

        try {
            SSLSocketFactory sslSocketFactory = sslSocketFactory();

            if (sslSocketFactory != null) {
                setSocket(sslSocketFactory.createSocket());
                // connect starts the handshake on a background thread, so the constructor returns
                // before onOpen.
                connect();
            } else {
                // Without a factory no connection is attempted, and the listener gets a close with
                // the NO_NETWORK code while the constructor is still running.
                listener.onClose(Errors.NO_NETWORK,  "Cannot initiate sslFactory");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when either factory exception is thrown.
     */
    private SSLSocketFactory sslSocketFactory() {

        try {
            return new TLSSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error when creating sslSocketFactory" + e.getMessage());
        } catch (KeyManagementException e) {
            Log.e(TAG, "Error when creating sslSocketFactory" + e.getMessage());
        }

        return null;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.onClose(code, reason);
    }

    @Override
    public void onError(Exception e) {
        listener.onError(e);
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        listener.onOpen();
    }

    @Override
    public void sendTextMessage(String message) {
        // Messages written while the socket is not open are dropped without a log.
        if (isOpen()) {
            try {
                send(message);
            } catch (WebsocketNotConnectedException e) {
                Log.e(TAG, "Error when sending text message" + e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        close();
    }
}
