// Stand-in for the WebRTC Android library (org.webrtc), which has no build that runs on the JVM:
// only the members this project calls, with plain behaviour that lets its code run.
package org.webrtc;

public class AudioSource {
    /** Holds no native capture here, so there is nothing to free. */
    public void dispose() {
    }
}
