/*
 * Wraps PlayServicesUpdater with retries and two deadlines, and reports one final outcome to the
 * caller's callback. updatePlayServices stores the callback, arms the deadlines and starts the
 * first attempt. Each attempt creates a fresh PlayServicesUpdater: its success ends the process,
 * and its failure schedules another attempt after a short wait unless the start window has passed.
 * Progress from every attempt is passed through unchanged. The updateComplete flag, shared by
 * success, retry and the overall timeout, means the callback receives at most one onSuccess or
 * onFailure per instance.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.util.concurrent.TimeUnit;

/**
 * Updates Play services. If the update fails Play services update will be scheduled again some
 * time later. After a certain timeout period all future attempts at update will not take place,
 * instead the callback will be called with an error.
 */
class PlayServicesUpdateScheduler {

    private static final String TAG = "dpcsupport";

    /**
     * Window, measured from the first call, during which a failed attempt is still retried; a
     * failure reported after it ends the process with that failure's code.
     */
    @VisibleForTesting
    static final long PLAY_SERVICES_UPDATE_START_TIMEOUT_MS =
            TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    /**
     * Overall limit after which the process fails with PLAY_SERVICES_UPDATE_TIMEOUT, even while an
     * attempt is still running.
     */
    @VisibleForTesting
    static final long PLAY_SERVICES_UPDATE_TIMEOUT_MS =
            TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);

    @VisibleForTesting
    static final long PLAY_SERVICES_UPDATE_RETRY_WAIT_MS =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    private final Context context;
    private final Handler backgroundHandler;

    private WorkingEnvironmentCallback callback;
    /**
     * Set by whichever of success or failure comes first; after that, further results and timeouts
     * are ignored.
     */
    private boolean updateComplete = false;
    private long maxPlayServicesUpdateStartTimeMs;

    PlayServicesUpdateScheduler(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    /**
     * Triggers a Play services update. Returns immediately.
     */
    @WorkerThread
    void updatePlayServices(WorkingEnvironmentCallback callback) {
        // Stored before any attempt starts, because attempts and timeouts report through it.
        this.callback = callback;
        activateTimeout();
        tryUpdatePlayServices();
    }

    @WorkerThread
    private void tryUpdatePlayServices() {
        WorkingEnvironmentCallback updateCompleteCallback = new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                success();
            }

            @Override
            public void onFailure(Error statusCode) {
                retry(statusCode);
            }

            @Override
            public void onProgressChange(float progress) {
                callback.onProgressChange(progress);
            }
        };
        // A new updater is built for each attempt because a PlayServicesUpdater never clears its
        // own updateComplete flag, so a reused one would ignore the results of a later attempt.
        new PlayServicesUpdater(context, backgroundHandler).updatePlayServices(
                updateCompleteCallback);
    }

    private void activateTimeout() {
        // Uses uptime. For example, a first call at uptime 1,000,000 ms gives a deadline of
        // 1,120,000 ms, and a failure reported at 1,125,000 ms ends the process instead of
        // retrying.
        maxPlayServicesUpdateStartTimeMs =
                SystemClock.uptimeMillis() + PLAY_SERVICES_UPDATE_START_TIMEOUT_MS;
        // This runnable is not removed on success; when it fires later, failure() does nothing
        // because updateComplete is already true.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                failure(Error.PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }, PLAY_SERVICES_UPDATE_TIMEOUT_MS);
    }

    private void success() {
        if (!updateComplete) {
            Log.i(TAG, "Play services successfully updated.");
            updateComplete = true;
            callback.onSuccess();
        }
    }

    private void retry(Error statusCode) {
        if (!updateComplete) {
            // Strictly greater, so a failure reported exactly at the deadline is still retried.
            if (SystemClock.uptimeMillis() > maxPlayServicesUpdateStartTimeMs) {
                failure(statusCode);
                return;
            }
            Log.i(TAG, "Retrying Play Services update.");
            backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryUpdatePlayServices();
                }
            }, PLAY_SERVICES_UPDATE_RETRY_WAIT_MS);
        }
    }

    private void failure(Error reason) {
        if (!updateComplete) {
            updateComplete = true;
            callback.onFailure(reason);
        }
    }
}
