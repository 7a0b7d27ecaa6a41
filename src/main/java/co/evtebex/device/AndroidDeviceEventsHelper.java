/*
 * Watches the proximity sensor and tells a DeviceEventsListener whether something is near. It also
 * owns a wake lock that callers acquire or release through changeLock. init registers this object
 * as the sensor listener and close unregisters it. Each reading sets the near flag, which
 * inBackground can force to false. A near reading is reported one second later through the
 * handler, while a far reading cancels any pending near report and is delivered at once, so a near
 * reading that flips back within the second is never reported as near.
 */
package co.evtebex.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Field;

public class AndroidDeviceEventsHelper implements SensorEventListener {

    private final static String TAG = "DeviceEventsHelper";
    /**
     * Created at the proximity screen-off level and held only between a changeLock(true) and the
     * next changeLock(false).
     */
    private final PowerManager.WakeLock wakeLock;

    private final Context context;
    private final SensorManager sensorManager;
    /**
     * Looked up once and then cached; it stays null on a device without a proximity sensor, so
     * close skips unregistering.
     */
    private Sensor proximitySensor = null;
    /**
     * Last computed state, read by isNear and by the delayed runnable when it runs.
     */
    private boolean near = false;

    private final DeviceEventsListener deviceEventsListener;
    private boolean initialized = false;
    private boolean background = false;
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that constructs
     * this helper.
     */
    private final Handler handler = new Handler();
    /**
     * Reads near when it fires, not when it was posted; a far reading removes it before it runs.
     */
    private final Runnable onSensorNear = new Runnable() {
        @Override
        public void run() {
            deviceEventsListener.onProximitySensorChanged(near);
        }
    };

    public AndroidDeviceEventsHelper(Context context, DeviceEventsListener deviceEventsListener) {
        this.deviceEventsListener = deviceEventsListener;
        this.context = context;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

        // Any Throwable from the reflective lookup is swallowed, leaving the level assigned above.
        try {
            Field proximityScreenOffWakeLock = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockLevel = proximityScreenOffWakeLock.getInt(null);
        } catch (Throwable ignored) {
            // Ignore exceptions if PROXIMITY_SCREEN_OFF_WAKE_LOCK doesnt exist
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(wakeLockLevel, TAG);
    }

    /**
     * Repeated calls do nothing until close. initialized becomes true even when no sensor exists,
     * so a later close only clears the flag.
     */
    public void init() {
        if (!initialized) {
            registerProximitySensorListener();
            initialized = true;
        }
    }

    public void close() {
        if (initialized) {
            unregisterProximitySensorListener();
            initialized = false;
        }
    }

    /**
     * Acquires only if the lock is not held and releases only if it is held, so repeated calls
     * with the same value change nothing even though wake locks count references by default.
     */
    public void changeLock(boolean bProximitySensorIsNear) {
        if(bProximitySensorIsNear) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if(wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public boolean isNear() {
        return near;
    }

    /**
     * While this is true, every reading counts as far, so the listener only receives false.
     */
    public void inBackground(boolean background) {
        this.background = background;
    }

    private void registerProximitySensorListener() {
        if (initDefaultSensor()) {
            this.sensorManager.registerListener(this,
                    this.proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        else {
            Log.d(TAG, "Proximity sensor is not supported on this device.");
        }
    }

    private void unregisterProximitySensorListener() {
        if (this.proximitySensor != null) {
            this.sensorManager.unregisterListener(this, this.proximitySensor);
        }
    }

    /**
     * Returns true when a sensor is already cached or found now, and false only when the device
     * has no default proximity sensor.
     */
    private boolean initDefaultSensor() {
        boolean isSensorAvailable = true;
        if (this.proximitySensor == null) {
            this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (this.proximitySensor == null) {
                isSensorAvailable = false;
            }
        }
        return isSensorAvailable;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Proximity sensors report distance in centimeters in values[0].
        final float distanceInCentimeters = event.values[0];
        // Near means strictly below the sensor's maximum range: with a 5 cm range, a reading of 0
        // is near and a reading of 5 is far.
        near = ! background && distanceInCentimeters < this.proximitySensor.getMaximumRange();

        // Each near reading posts another delayed report, so several may be pending;
        // removeCallbacks clears all of them.
        if(near) {
            handler.postDelayed(onSensorNear, 1000);
        } else {
            handler.removeCallbacks(onSensorNear);
            deviceEventsListener.onProximitySensorChanged(near);
        }

        Log.d(TAG, "onSensorChanged"+Thread.currentThread().getName()+": accuracy= " + event.accuracy + ", timestamp= " + event.timestamp + ", distance= " + event.values[0]+", near= "+ near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the unreliable status is logged; other accuracy changes are ignored.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.e(TAG, "The values returned by this sensor cannot be trusted");
        }
    }

    public interface DeviceEventsListener {
        /**
         * Method is called when the proximity sensor reports near or far.
         * @param isNear true when proximity sensor is close to user.
         */
        void onProximitySensorChanged(boolean isNear);
    }

}
