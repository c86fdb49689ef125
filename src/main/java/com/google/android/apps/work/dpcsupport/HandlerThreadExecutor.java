package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Executor that uses a new HandlerThread to schedule its work.
 */
class HandlerThreadExecutor implements Executor {

    /**
     * Creates a new HandlerThread and posts the {@code runnable} to a handler running on the
     * thread, then quits the thread safely once the posted work is done.
     */
    @Override
    public void execute(Runnable runnable) throws NullPointerException, RejectedExecutionException {
        if (runnable == null) {
            throw new NullPointerException("Runnable cannot be null");
        }

        // Each call starts a new thread, so tasks from separate calls may run concurrently and in
        // any order.
        HandlerThread workerThread = new HandlerThread(runnable.getClass().getName());
        workerThread.start();

        Handler handler = new Handler(workerThread.getLooper());
        handler.post(runnable);
        // quitSafely still runs messages already queued, so the posted runnable runs before the
        // thread ends.
        workerThread.quitSafely();
    }
}
