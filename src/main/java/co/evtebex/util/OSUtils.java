/*
 * Queries the power and data-saving policies that limit this app in the background.
 */
package co.evtebex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

public final class OSUtils {

    /**
     * TargetApi only silences lint; callers have to check for API 23 first. Returns true while the
     * app is not exempt from battery optimization.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean batteryOptimizing(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True only when Data Saver blocks background data for this app; the whitelisted and disabled
     * states both give false. Needs API 24.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean dataSaving(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
