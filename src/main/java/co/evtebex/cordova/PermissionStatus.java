/*
 * String permission states sent to the UI; each value equals its own constant name.
 */
package co.evtebex.cordova;

public interface PermissionStatus {
  String ACCEPTED = "ACCEPTED";
  String REJECTED = "REJECTED";
  String CANCELED = "CANCELED";
  String NOT_CHECKED = "NOT_CHECKED";
  String NO_DEVICE = "NO_DEVICE";
  String UNKNOWN = "UNKNOWN";
}
