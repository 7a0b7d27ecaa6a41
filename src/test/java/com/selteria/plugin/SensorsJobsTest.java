/*
 * Drives the Sensors Cordova plugin on a simulated phone. Actions go in through phone.exec,
 * readings are injected with phone.sensor, and each check waits for the result under the returned
 * callback id. The cases cover switching sensors, unknown or unstarted sensors, a waiting or
 * timed-out getState, and readings ending after stop or idleness.
 */
package com.selteria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.evtebex.PhoneFixture;
import co.evtebex.console.Phone;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;

public class SensorsJobsTest extends PhoneFixture {

    /**
     * Fails the test if no result for this call's id appears within 5000, the limit passed to
     * phone.await; when several arrive, the first is returned.
     */
    private Phone.Result call(String action, String args) throws Exception {
        String id = phone.exec("Sensors", action, args);
        assertTrue(phone.await(() -> phone.results.stream().anyMatch(r -> r.callbackId.equals(id)), 5000));
        return phone.results.stream().filter(r -> r.callbackId.equals(id)).findFirst().get();
    }

    private String state(String action, String args) throws Exception {
        Phone.Result result = call(action, args);
        return result.status + " " + result.message;
    }

    @Test
    public void startThenAReadingGivesItsValues() throws Exception {
        phone.exec("Sensors", "start", "[\"ACCELEROMETER\"]");
        phone.sensor("ACCELEROMETER", 0.5f, 9.75f, -1f);
        // The three floats come back as a JSON array, with -1 written without a decimal part.
        assertEquals("OK [0.5,9.75,-1]", state("getState", "[]"));
        // Another name replaces the sensor that is read.
        phone.exec("Sensors", "start", "[\"LIGHT\"]");
        phone.sensor("LIGHT", 80f);
        assertEquals("OK [80]", state("getState", "[]"));
    }

    @Test
    public void notStartedOrUnknownSensorsAreErrors() throws Exception {
        assertEquals("ERROR Sensors disabled, run start method before getState", state("getState", "[]"));
        phone.exec("Sensors", "start", "[\"BAROMETER\"]");
        // The start result is not checked; for this name getState reports status IO_EXCEPTION with
        // message 3.
        assertEquals("IO_EXCEPTION 3", state("getState", "[]"));
    }

    @Test
    public void aSensorStillStartingTimesOut() throws Exception {
        phone.exec("Sensors", "start", "[\"LIGHT\"]");
        // No reading is injected, so getState stops waiting and reports this error.
        assertEquals("ERROR Compass listener failed to start.", state("getState", "[]"));
    }

    @Test
    public void aGetStateWaitingOnAStartingSensorGetsItsReading() throws Exception {
        phone.exec("Sensors", "start", "[\"LIGHT\"]");
        // This getState is sent before any reading exists and must answer once the reading below
        // arrives.
        String waiting = phone.exec("Sensors", "getState", "[]");
        phone.sensor("LIGHT", 120f);
        assertTrue(phone.await(() -> phone.results.stream().anyMatch(r -> r.callbackId.equals(waiting)
                && (r.status + " " + r.message).equals("OK [120]")), 5000));
    }

    @Test
    public void stopAndIdlenessEndTheReadings() throws Exception {
        phone.exec("Sensors", "start", "[\"LIGHT\"]");
        phone.sensor("LIGHT", 80f);
        phone.exec("Sensors", "stop", "[]");
        phone.sensor("LIGHT", 90f);
        assertEquals("ERROR Sensors disabled, run start method before getState", state("getState", "[]"));
        CordovaWebView app = ((SystemWebView) phone.webView).getCordovaWebView();
        ((Sensors) app.getPluginManager().getPlugin("Sensors")).setTimeout(50);
        phone.exec("Sensors", "start", "[\"LIGHT\"]");
        // This wait is twice the 50 set above, so the idle timeout has passed before the next
        // reading.
        Thread.sleep(100);
        phone.sensor("LIGHT", 100f);
        assertEquals("ERROR Sensors disabled, run start method before getState", state("getState", "[]"));
    }
}
