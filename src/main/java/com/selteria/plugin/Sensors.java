package com.selteria.plugin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that registers a single Android sensor, selected by name, and keeps its latest
 * reading as a JSONArray. Status moves STOPPED -> STARTING (after registering) -> RUNNING (after
 * the first event).
 */
public class Sensors extends CordovaPlugin implements SensorEventListener {
   public static int STOPPED = 0;
   public static int STARTING = 1;
   public static int RUNNING = 2;
   public static int ERROR_FAILED_TO_START = 3;

   private CallbackContext callbackContext;
   private SensorManager sensorManager;

   long lastAccessTime;
   /**
    * Milliseconds. If no getValue happens for longer than this, the next sensor event stops the
    * listener. Example: last read at t=0, event at t=30001 -> stopped.
    */
   public long TIMEOUT = 30000;
   Sensor mSensor;
   JSONArray value = new JSONArray();
   /**
    * An empty or unrecognised name matches no sensor type, so start() fails with
    * ERROR_FAILED_TO_START.
    */
   String TYPE_SENSOR = "";
   int status;
   long timeStamp = 0;

   public Sensors() {
      this.setStatus(Sensors.STOPPED);
   }

   /**
    * Initializes the plugin and obtains the sensor manager.
    *
    * @param cordova The context of the main Activity.
    * @param webView The CordovaWebView Cordova is running in.
    */
   public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
      this.sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
   }

   /**
    * Handles the "start", "stop" and "getState" actions.
    * Returns false for any other action.
    */
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      // timeout() answers through the context of the call that is waiting for the sensor.
      this.callbackContext = callbackContext;

      if (action.equals("start")) {
         // args[0] names the sensor, for example "ACCELEROMETER". No plugin result is sent for
         // start or stop. Another name first stops the sensor that is registered now.
         if (!args.getString(0).equals(this.TYPE_SENSOR)) {
            stop();
         }
         this.TYPE_SENSOR = args.getString(0);
         start();
      } else if (action.equals("stop")) {
         stop();
      } else if (action.equals("getState")) {

         if (this.status == Sensors.STOPPED) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Sensors disabled, run start method before getState"));
            return true;
         } else if (this.status != Sensors.RUNNING) {
            int s = this.start();
            if (s == Sensors.ERROR_FAILED_TO_START) {
               callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, Sensors.ERROR_FAILED_TO_START));
               return true;
            } else {
               final Handler handler = new Handler(Looper.getMainLooper());
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     timeout();
                  }
               }, 2000);
            }
         } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, this.getValue()));
         }
      } else {
         // Unsupported action
         return false;
      }

      return true;
   }

   /**
    * Called when the activity is to be shut down.
    * Stop listener.
    */
   public void onDestroy() {
      this.stop();
   }

   /**
    * Called when the view navigates.
    * Stop the listeners.
    */
   public void onReset() {
      this.stop();
   }

   // LISTENER

   /**
    * Start listening for the selected sensor.
    *
    * @return status of listener
    */
   public int start() {

      // Returning early keeps repeated start calls from registering the listener twice.
      if ((this.status == Sensors.RUNNING) || (this.status == Sensors.STARTING)) {
         return this.status;
      }

      // Get the selected sensor from sensor manager
      List<Sensor> list = new ArrayList<Sensor>();

      if (this.TYPE_SENSOR.equals("PROXIMITY"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
      else if (this.TYPE_SENSOR.equals("ACCELEROMETER"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
      else if (this.TYPE_SENSOR.equals("GRAVITY"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
      else if (this.TYPE_SENSOR.equals("GYROSCOPE"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
      else if (this.TYPE_SENSOR.equals("GYROSCOPE_UNCALIBRATED"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
      else if (this.TYPE_SENSOR.equals("LINEAR_ACCELERATION"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
      else if (this.TYPE_SENSOR.equals("ROTATION_VECTOR"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
      else if (this.TYPE_SENSOR.equals("SIGNIFICANT_MOTION"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_SIGNIFICANT_MOTION);
      else if (this.TYPE_SENSOR.equals("STEP_COUNTER"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER);
      else if (this.TYPE_SENSOR.equals("STEP_DETECTOR"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_STEP_DETECTOR);
      else if (this.TYPE_SENSOR.equals("GAME_ROTATION_VECTOR"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_GAME_ROTATION_VECTOR);
      else if (this.TYPE_SENSOR.equals("GEOMAGNETIC_ROTATION_VECTOR"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
      else if (this.TYPE_SENSOR.equals("MAGNETIC_FIELD"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
      else if (this.TYPE_SENSOR.equals("MAGNETIC_FIELD_UNCALIBRATED"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
      else if (this.TYPE_SENSOR.equals("ORIENTATION"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
      else if (this.TYPE_SENSOR.equals("AMBIENT_TEMPERATURE"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE);
      else if (this.TYPE_SENSOR.equals("LIGHT"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_LIGHT);
      else if (this.TYPE_SENSOR.equals("PRESSURE"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
      else if (this.TYPE_SENSOR.equals("RELATIVE_HUMIDITY"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_RELATIVE_HUMIDITY);
      else if (this.TYPE_SENSOR.equals("TEMPERATURE"))
         list = this.sensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);

      // getSensorList may give an empty list. Only the first sensor of the type is used.
      if (list != null && list.size() > 0) {
         this.mSensor = list.get(0);
         // Register sensor listener
         this.sensorManager.registerListener(this, this.mSensor, SensorManager.SENSOR_DELAY_NORMAL);
         // Starts the idle window that onSensorChanged checks against TIMEOUT.
         this.lastAccessTime = System.currentTimeMillis();
         this.setStatus(Sensors.STARTING);
      } else {
         this.setStatus(Sensors.ERROR_FAILED_TO_START);
         return this.status;
      }

      return this.status;
   }

   public void stop() {
      // unregisterListener(this) removes this listener from every sensor.
      if (this.status != Sensors.STOPPED) {
         this.sensorManager.unregisterListener(this);
      }
      this.setStatus(Sensors.STOPPED);
      // Readings are cleared, so a later getValue returns an empty array until new events arrive.
      this.value = new JSONArray();
   }

   /**
    * Called when the accuracy of the sensor has changed.
    */
   public void onAccuracyChanged(Sensor sensor, int accuracy) {

   }

   /**
    * Called by the timeout function to answer a getState that waited on a starting sensor.
    * Sets an error state for the sensor if onSensorChanged() was not called quickly enough.
    */
   private void timeout() {
      // Only a start that is still waiting is turned into an error. A sensor that has reported
      // by now answers with its value.
      if (this.status == Sensors.STARTING) {
         this.setStatus(Sensors.ERROR_FAILED_TO_START);
         if (this.callbackContext != null) {
            this.callbackContext.error("Compass listener failed to start.");
         }
      } else if (this.status == Sensors.RUNNING && this.callbackContext != null) {
         this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, this.getValue()));
      }
   }

   /**
    * Listens for Sensor.
    * <p>
    * Called when the sensor changes.
    */
   @Override
   public void onSensorChanged(SensorEvent event) {
      // org.json rejects NaN and infinite numbers with a JSONException. When that happens, the
      // previous value is kept and the status is not changed.
      try {
         JSONArray arr = new JSONArray();
         for (int i = 0; i < event.values.length; i++)
            arr.put(event.values[i]);

         this.timeStamp = System.currentTimeMillis();
         this.value = arr;
         // Set before the idle check, so stop() below can still reset it to STOPPED.
         this.setStatus(Sensors.RUNNING);
         if ((this.timeStamp - this.lastAccessTime) > this.TIMEOUT) {
            this.stop();
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Gets the listener status.
    */
   public int getStatus() {
      return this.status;
   }

   /**
    * Gets the latest sensor values.
    */
   public JSONArray getValue() {
      // Reading the value counts as activity and keeps the sensor from being stopped by TIMEOUT.
      this.lastAccessTime = System.currentTimeMillis();
      return this.value;
   }

   public void setTimeout(long timeout) {
      this.TIMEOUT = timeout;
   }

   public long getTimeout() {
      return this.TIMEOUT;
   }

   /**
    * Sets the listener status.
    */
   private void setStatus(int status) {
      this.status = status;
   }
}
