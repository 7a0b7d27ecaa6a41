/*
 * Integer error codes held as interface constants: 1100 to 1105 in sequence, plus a separate
 * network timeout code.
 */
package co.evtebex.cordova;

public interface Errors {
  Integer NO_NETWORK = 1100;
  Integer HEART_BEAT_TIMEOUT = 1101;
  Integer WEBRTC_LIB_ERROR = 1102;
  Integer NO_AUDIO_SOURCE = 1103;
  Integer ALREADY_CLOSED = 1104;
  Integer ICE_CONNECTION_FAILED = 1105;
  Integer NETWORK_TIMEOUT = 10000;
}
