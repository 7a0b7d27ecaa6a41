package co.evtebex.cordova;

public interface Settings {
  /**
   * Reconnect backoff in seconds: the first retry waits the first entry, and the last entry
   * repeats once the list runs out.
   */
  int[] HEART_BEAT_TIMEOUTS = {1, 2, 5, 10, 30};
}
