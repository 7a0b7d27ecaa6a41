/*
 * Simulates a device and its page under Robolectric for the console and tests. The constructor
 * registers telephony, a back and a front camera and one sensor per SENSORS name, builds
 * MainActivity, fires the page-load callbacks on its web view and obtains the bridge secret
 * through a gap_init prompt. exec sends calls through Cordova's bridge with that secret, and take
 * decodes what the bridge returns into results, which are stored and also reported through out.
 * Callers must call pump repeatedly: it advances the main looper by the real time gone by, scaled
 * by speed, and collects what plugins queued meanwhile; await repeats pump until a condition holds
 * or a real-time deadline passes.
 */
package co.evtebex.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import co.evtebex.backend.Backend;
import co.evtebex.talk.MainActivity;
import co.evtebex.talk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.cordova.PluginResult;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/**
 * The console's device and page: a phone (earpiece, a back and a front camera, one sensor of each
 * type that the Sensors plugin names) running MainActivity under Robolectric, with the backend
 * stand-in on localhost. It calls cordova.exec through Cordova's own bridge, as the page's
 * cordova.js does, keeps the main looper and clock moving, and plays the user's taps and answers.
 */
public class Phone {
    /**
     * Each name must match a Sensor TYPE_ constant, because sensorType looks it up by reflection;
     * a name without one makes the constructor throw.
     */
    public static final String[] SENSORS = {"PROXIMITY", "ACCELEROMETER", "GRAVITY", "GYROSCOPE",
            "GYROSCOPE_UNCALIBRATED", "LINEAR_ACCELERATION", "ROTATION_VECTOR", "SIGNIFICANT_MOTION",
            "STEP_COUNTER", "STEP_DETECTOR", "GAME_ROTATION_VECTOR", "GEOMAGNETIC_ROTATION_VECTOR",
            "MAGNETIC_FIELD", "MAGNETIC_FIELD_UNCALIBRATED", "ORIENTATION", "AMBIENT_TEMPERATURE", "LIGHT",
            "PRESSURE", "RELATIVE_HUMIDITY", "TEMPERATURE"};
    /**
     * Given to the web view client's page callbacks and to the gap_init prompt, so Cordova sees
     * this page as the one loaded.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";

    /** One plugin result as the page gets it. */
    public static class Result {
        /**
         * Callback id as exec builds it: the service name and a running count, such as Sensors2.
         */
        public final String callbackId;
        /**
         * Name of the PluginResult.Status constant whose ordinal is the message's status number,
         * such as OK for 1 or ERROR.
         */
        public final String status;
        /**
         * Payload with a leading s or n type letter removed; payloads with any other first
         * character keep it.
         */
        public final String message;

        Result(String callbackId, String status, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return "result " + callbackId + " " + status + " " + message;
        }
    }

    public final Backend backend;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /**
     * Every decoded result in arrival order; tests read it in await conditions and clear it
     * between steps.
     */
    public final List<Result> results = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;
    /**
     * Cordova's _cordovaNative interface, the object the page's JavaScript calls.
     */
    private final ExposedJsApi bridge;
    /**
     * Secret from the gap_init prompt; exec and retrieveJsMessages both pass it.
     */
    private final int secret;
    /**
     * The request answered last, so a second answer to the same request is refused.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * One counter for all services, so a call to Mic and then one to Sensors get Mic1 and
     * Sensors2.
     */
    private int callbacks;
    /**
     * Real time of the last pump, from which the next pump measures elapsed time.
     */
    private long clock = System.nanoTime();
    /** How much faster than real time the Android clock runs while waiting. */
    public int speed = 1;

    /**
     * Telephony, cameras and sensors are registered before the activity is set up, so they are
     * present while the app and its plugins start.
     */
    public Phone(Consumer<String> out) throws Exception {
        this.out = out;
        backend = new Backend(out);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (String name : SENSORS) {
            Sensor sensor = ShadowSensor.newInstance(sensorType(name));
            shadowOf(sensor).setMaximumRange(5f);
            shadowOf(sensors).addSensor(sensor);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(100);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt makes Cordova's chrome client put the bridge secret into the prompt
        // result, which is parsed below; exec and retrieveJsMessages need it.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    private static void addCamera(CameraManager cameras, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /**
     * Reflects on Sensor's public fields, so "LIGHT" gives Sensor.TYPE_LIGHT; an unknown name
     * throws NoSuchFieldException.
     */
    private static int sensorType(String name) throws ReflectiveOperationException {
        return Sensor.class.getField("TYPE_" + name).getInt(null);
    }

    /** cordova.exec(service, action, args): returns the call's callback id. */
    public String exec(String service, String action, String args) throws Exception {
        String callbackId = service + (++callbacks);
        out.accept("exec " + callbackId + " " + service + "." + action + " " + args);
        // Results the bridge already holds come back with the call and are decoded at once; later
        // ones arrive through pump.
        take(bridge.exec(secret, service, action, callbackId, args));
        return callbackId;
    }

    /** Decodes the bridge's messages ("LENGTH MESSAGE" each) into results. */
    private void take(String encoded) {
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            // Each message is prefixed by its length. For "12 S01 Mic1 sok": space is 2, end is 2
            // + 1 + 12 = 15, the message is "S01 Mic1 sok", and decoding resumes at index 15.
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String message = encoded.substring(space + 1, end);
            encoded = encoded.substring(end);
            // Only success (S) and failure (F) messages become results; messages with any other
            // first letter are dropped. Characters 0 and 1 are skipped, so "1 Mic1 sok" splits
            // into status, callback id and payload.
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                String[] parts = message.substring(2).split(" ", 3);
                String payload = parts[2];
                if (payload.startsWith("s") || payload.startsWith("n")) {
                    payload = payload.substring(1);
                }
                // The status number indexes PluginResult.Status by ordinal: "1" gives OK, so the
                // example above becomes result Mic1 OK ok.
                Result result = new Result(parts[1], PluginResult.Status.values()[Integer.parseInt(parts[0])].name(), payload);
                results.add(result);
                out.accept(result.toString());
            }
        }
    }

    /** Runs what is due on the main looper, with the clock moved on by the real time gone by. */
    public void pump() throws Exception {
        long now = System.nanoTime();
        // Milliseconds are truncated before scaling: 30 ms of real time at speed 10 idles the
        // looper for 300 ms, while 1.9 ms counts as 1 ms.
        long elapsed = (now - clock) / 1_000_000 * speed;
        clock = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        // Picks up messages that plugins queued for the page while the looper ran.
        take(bridge.retrieveJsMessages(secret, false));
    }

    /** Pumps until the condition holds, for at most the given real milliseconds. */
    public boolean await(BooleanSupplier condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // The condition is checked after each pump, so a condition already met returns true
            // after one pump. The deadline is in real time, so at speed 10 a 1000 ms wait covers
            // about 10 s of Android time.
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Answers the last permission request that is still open, as the user would. */
    public void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A missing request, or one that is the same object as the request answered before, counts
        // as closed.
        if (request == null || request == answered) {
            out.accept("no permission request is open");
            return;
        }
        answered = request;
        // The array starts all zero, which is PERMISSION_GRANTED; on deny every entry is set to
        // PERMISSION_DENIED.
        int[] grants = new int[request.requestedPermissions.length];
        if (grant) {
            // On grant the application also holds the permissions, so later permission checks
            // pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
        }
        // As the system answers: through the activity's result, which also ends the open request.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // The requestPermissions key and the request code route this result to the activity's
        // permission callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    public void sensor(String name, float... values) throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor registered in the constructor for that type; an unknown name throws before
        // any event is sent.
        Sensor sensor = sensors.getDefaultSensor(sensorType(name));
        // As on a device, only the listeners registered for that sensor get its reading.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    public void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
    }

    /** Taps the n-th view with that id: the tap lands on it or on its first clickable parent. */
    public boolean tap(String id, int n) throws Exception {
        List<View> found = new ArrayList<>();
        // The id name is resolved against R.id by reflection; an unknown name throws.
        find(activity.getWindow().getDecorView(), R.id.class.getField(id).getInt(null), found);
        // n counts matches in depth-first order from the decor view, starting at 0; too large an n
        // returns false.
        if (n >= found.size()) {
            return false;
        }
        View view = found.get(n);
        // Climbs until a clickable view or a view whose parent isn't a View; if none is clickable,
        // that topmost view gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // performClick returns true only if it called a click listener.
        return view.performClick();
    }

    /**
     * Pre-order walk: a view is checked before its children, so a parent with the id precedes its
     * children with it.
     */
    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The video views over the web view: kind, visibility, position and size, and their buttons. */
    public String views() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < webView.getChildCount(); i++) {
            // Each child of the web view is cast to a holder group; a holder containing a
            // switchCameraButton is reported as local, any other as remote.
            ViewGroup holder = (ViewGroup) webView.getChildAt(i);
            boolean local = holder.findViewById(R.id.switchCameraButton) != null;
            text.append(local ? "local" : "remote").append(' ').append(shown(holder));
            if (holder.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) holder.getLayoutParams();
                // A line reads, for example, "local visible at 10,20 size 120x160
                // switchCameraButton=visible".
                text.append(" at ").append(at.x).append(',').append(at.y).append(" size ").append(at.width).append('x').append(at.height);
            }
            for (int j = 0; j < holder.getChildCount(); j++) {
                View child = holder.getChildAt(j);
                // Each holder child is listed by its resource entry name and whether it is
                // visible.
                text.append(' ').append(activity.getResources().getResourceEntryName(child.getId())).append('=').append(shown(child));
            }
            text.append('\n');
        }
        // With no children in the web view, the text says so instead of being empty.
        return text.length() == 0 ? "no video views\n" : text.toString();
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    /**
     * Stops only the backend; the activity is left in whatever state the controller last set.
     */
    public void close() throws Exception {
        backend.stop();
    }
}
