// Stand-in for the app's backend, which can't be had here: the REST calls (channel lookup, TURN
// credentials, users) over HTTPS and the signalling server over WSS, both on localhost, with the
// channels and users of backend-data.json. Its key is the self-signed one that the build makes in
// target/backend.p12; the app trusts it through javax.net.ssl.trustStore, which names that file.
package co.evtebex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private static final String AUDIO_STREAM = "server_audio";

    private final JSONObject data;
    private final HttpsServer rest;
    private final Signalling signalling;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    /** Every frame the signalling server received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Seconds between heartbeats; a heartbeat's timeout is three times this. */
    public volatile int heartbeatSeconds;
    private final Consumer<String> log;

    public Backend(Consumer<String> log) throws Exception {
        this.log = log;
        try (InputStream in = Backend.class.getResourceAsStream("/backend-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        heartbeatSeconds = data.getInt("heartbeatSeconds");
        SSLContext tls = serverContext();
        rest = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(tls));
        rest.createContext("/", this::handleRest);
        rest.start();
        signalling = new Signalling(new InetSocketAddress("localhost", 0));
        signalling.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        signalling.setReuseAddr(true);
        signalling.start();
        while (signalling.getPort() == 0) {
            Thread.sleep(10);
        }
    }

    /** The backend URL that the app's SetConfig takes. */
    public String url() {
        return "https://localhost:" + rest.getAddress().getPort() + "/";
    }

    private static SSLContext serverContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void handleRest(HttpExchange exchange) throws java.io.IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            if (authorization == null || authorization.isEmpty()) {
                status = 401;
                body.put("error", "Authorization required");
            } else if (path.length == 3 && path[0].equals("channels") && path[2].equals("proxyfor")) {
                body.put("url", "wss://localhost:" + signalling.getPort() + "/channels/" + path[1]);
                body.put("mode", data.getString("service"));
            } else if (path.length == 4 && path[0].equals("channels") && path[2].equals("turn") && path[3].equals("credentials")) {
                String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + path[1];
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(data.getString("turnSecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                body.put("uris", data.getJSONArray("turnUris"));
                body.put("username", username);
                body.put("password", Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8))));
            } else if (path.length == 2 && path[0].equals("users") && data.getJSONObject("users").has(path[1])) {
                body.put("id", Long.parseLong(path[1]));
                body.put("handle", data.getJSONObject("users").getString(path[1]));
            } else {
                status = 404;
                body.put("error", "Not found");
            }
        } catch (Exception e) {
            status = 500;
        }
        log.accept("backend REST " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends the frame to every connected client; a frame that ends a session closes the socket after it. */
    public void send(String frame) throws JSONException {
        for (WebSocket socket : signalling.getConnections()) {
            send(socket, frame);
        }
    }

    /** Closes every client socket, as a server going away does. */
    public void closeAll() {
        for (WebSocket socket : signalling.getConnections()) {
            socket.close(1001, "Server closed the connection");
        }
    }

    public void stop() throws InterruptedException {
        timers.shutdownNow();
        rest.stop(0);
        signalling.stop(1000);
    }

    private void send(WebSocket socket, String frame) throws JSONException {
        if (!socket.isOpen()) {
            return;
        }
        socket.send(frame);
        JSONObject json = new JSONObject(frame);
        JSONObject message = json.optJSONObject("data");
        String type = message == null ? "" : message.optString("messageType");
        if (type.equals("LoginFailed") || type.equals("ChannelIsPrivate") || type.equals("Booted")
                || type.equals("Banned") || type.equals("LogoutSuccessful")
                || (type.equals("ErrorMessage") && message.optInt("disposition") == 1)) {
            socket.close(1000, type);
        }
    }

    private static String external(JSONObject message) throws JSONException {
        return new JSONObject().put("type", "external").put("data", message).toString();
    }

    private static String offer(String type, String streamName, String media, String direction, boolean sends)
            throws JSONException {
        String sdp = "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=" + media + " 9 UDP/TLS/RTP/SAVPF " + (media.equals("audio") ? "111" : "96") + "\r\n"
                + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=" + direction + "\r\n"
                + (sends ? "a=msid:" + streamName + " " + streamName + "_" + media + "\r\n" : "");
        return new JSONObject().put("type", type)
                .put("data", new JSONObject().put("streamName", streamName).put("sdp", sdp)).toString();
    }

    private void login(WebSocket socket, JSONObject message) throws JSONException {
        JSONObject channel = data.getJSONObject("channels").optJSONObject(message.optString("channel"));
        if (channel == null) {
            send(socket, external(new JSONObject().put("messageType", "LoginFailed").put("code", 19)));
        } else if (channel.getBoolean("private")) {
            send(socket, external(new JSONObject().put("messageType", "ChannelIsPrivate")));
        } else {
            send(socket, external(new JSONObject().put("messageType", "LoginSuccessful")));
            later(1, () -> {
                send(socket, offer("received_offer", AUDIO_STREAM, "audio", "sendrecv", true));
                send(socket, new JSONObject().put("type", "received_candidate").put("data", new JSONObject()
                        .put("streamName", AUDIO_STREAM).put("id", "0").put("label", 0)
                        .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 40000 typ host")).toString());
            });
            heartbeat(socket);
        }
    }

    private void heartbeat(WebSocket socket) {
        int seconds = heartbeatSeconds;
        later(seconds, () -> {
            if (socket.isOpen()) {
                send(socket, external(new JSONObject().put("messageType", "Heartbeat").put("timeout", 3 * seconds)));
                heartbeat(socket);
            }
        });
    }

    private interface Job {
        void run() throws JSONException;
    }

    private void later(int seconds, Job job) {
        timers.schedule(() -> {
            try {
                job.run();
            } catch (JSONException e) {
                log.accept("server: " + e);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    private void onFrame(WebSocket socket, String frame) throws JSONException {
        received.add(frame);
        log.accept("server got: " + frame);
        JSONObject json = new JSONObject(frame);
        JSONObject message = json.optJSONObject("data");
        if (!json.optString("type").equals("external") || message == null) {
            return;
        }
        String stream = message.optString("streamName");
        switch (message.optString("messageType")) {
            case "Login":
                login(socket, message);
                break;
            case "Logout":
                send(socket, external(new JSONObject().put("messageType", "LogoutSuccessful")));
                break;
            case "StartVideoReceiving":
                send(socket, offer("server_video_offer", stream, "video", "sendonly", true));
                break;
            case "StartVideoSending":
                send(socket, offer("server_video_offer", stream, "video", "recvonly", false));
                break;
            case "StopVideoReceiving":
                send(socket, external(new JSONObject().put("messageType", "ReceivingVideoStopped").put("streamName", stream)));
                break;
            case "StopVideoSending":
                send(socket, external(new JSONObject().put("messageType", "VideoSendingStopped").put("streamName", stream)));
                break;
            default:
                break;
        }
    }

    private class Signalling extends WebSocketServer {
        Signalling(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            log.accept("server: client connected to " + handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            log.accept("server: client gone (" + code + " " + reason + ")");
        }

        @Override
        public void onMessage(WebSocket socket, String frame) {
            try {
                onFrame(socket, frame);
            } catch (JSONException | RuntimeException e) {
                log.accept("server: bad frame " + e);
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            log.accept("server error: " + e);
        }

        @Override
        public void onStart() {
        }
    }
}
