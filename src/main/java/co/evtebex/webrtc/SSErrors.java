/*
 * Constants for a login-failure message: its name, code key and channel-not-found code.
 */
package co.evtebex.webrtc;

public interface SSErrors {

	public interface LOGIN_FAILED {
		String name = "LoginFailed";
		String code = "code";
		Integer CHANNEL_NOT_FOUND = 19;
	}


}
