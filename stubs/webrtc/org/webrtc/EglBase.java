// Stand-in for the WebRTC Android library (org.webrtc), which has no build that runs on the JVM:
// only the members this project calls, with plain behaviour that lets its code run.
package org.webrtc;

/** No GPU here: the context is a token that the views and codecs share. */
public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
