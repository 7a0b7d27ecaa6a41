// Stand-in for the WebRTC Android library (org.webrtc), which has no build that runs on the JVM:
// only the members this project calls, with plain behaviour that lets its code run.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** Hands the frames of a capturer, or of a remote peer, to the tracks made from it. */
public class VideoSource {
    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VideoFrames");
            thread.setDaemon(true);
            return thread;
        }
    });

    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> feed;

    synchronized void startFeed(int width, int height, int fps) {
        stopFeed();
        final VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(width, height, 0);
        feed = FRAMES.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (VideoTrack track : tracks) {
                    track.onFrame(frame);
                }
            }
        }, 0, 1000 / Math.max(fps, 1), TimeUnit.MILLISECONDS);
    }

    synchronized void stopFeed() {
        if (feed != null) {
            feed.cancel(false);
            feed = null;
        }
    }
}
