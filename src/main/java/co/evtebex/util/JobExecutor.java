package co.evtebex.util;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that runs queued jobs one at a time, in the order they were queued. Jobs
 * queued before requestStart wait for it; requestStop lets the jobs already queued finish first.
 */
public class JobExecutor implements Executor {
    private static final String TAG = "JobExecutor";
    private static final Runnable STOP = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private Thread worker;

    public synchronized void requestStart() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Runnable job = jobs.take(); job != STOP; job = jobs.take()) {
                        try {
                            job.run();
                        } catch (RuntimeException e) {
                            Log.e(TAG, "Job failed", e);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Executor interrupted");
                }
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void requestStop() {
        if (worker != null) {
            jobs.add(STOP);
            worker = null;
        }
    }

    @Override
    public void execute(Runnable job) {
        jobs.add(job);
    }
}
