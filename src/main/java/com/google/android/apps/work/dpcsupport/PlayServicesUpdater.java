/*
 * Starts one Play services update through the Play Store's package update service, then follows it
 * through PackageInstaller sessions, reporting progress and a single final result.
 * updatePlayServices registers a session callback and records any existing installer sessions for
 * the Play services package. Only when there are none does it bind to the update service; the
 * connection hands off to the background handler, which calls updatePackage. Session creation,
 * progress and completion events then decide the outcome, with timeouts for connecting to the
 * service and for a session to appear. Installer callbacks and handler-posted work share
 * playServicesSessions and updateComplete, and the final success or failure unregisters the
 * session callback.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.finsky.services.IPackageUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class manages updating of the Google Play services app.
 */
class PlayServicesUpdater {

    private static final String TAG = "dpcsupport";

    private static final String GMS_PACKAGE_NAME = "com.google.android.gms";

    /**
     * Action of the bound service; setPackage limits the intent to the Play Store package.
     */
    @VisibleForTesting
    static final String PACKAGE_UPDATE_SERVICE_INTENT =
            "com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE";

    private static final long PACKAGE_UPDATE_SERVICE_CONNECTION_TIMEOUT_MS =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    @VisibleForTesting
    static final long PLAY_SERVICES_SESSION_TIMEOUT_MS =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * Read from the service's result Bundle, and a missing key counts as a failure to start.
     */
    private static final String KEY_SUCCESS = "success";
    /**
     * Sent as true in the request extras to updatePackage.
     */
    private static final String KEY_UNAUTHENTICATED = "unauthenticated";

    private final Context context;
    private final Handler backgroundHandler;
    private final PackageInstaller packageInstaller;
    /**
     * Session IDs of installer sessions for the Play services package, whether already present or
     * created after registration. An ID is removed when its session finishes.
     */
    private final List<Integer> playServicesSessions = new ArrayList<>();
    private final PackageInstaller.SessionCallback sessionCallback = new InstallSessionCallback();

    private WorkingEnvironmentCallback callback;
    private boolean serviceConnected = false;
    /**
     * Guards success and failure so the callback gets at most one final result and the session
     * callback is unregistered only once.
     */
    private boolean updateComplete = false;

    PlayServicesUpdater(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    /**
     * Triggers a Play services update. Returns immediately.
     */
    @WorkerThread
    void updatePlayServices(WorkingEnvironmentCallback callback) {
        this.callback = callback;
        // Monitor package installer sessions for progress beyond invoking the service and timeout.
        packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
        for (PackageInstaller.SessionInfo sessionInfo : packageInstaller.getAllSessions()) {
            String packageName = sessionInfo.getAppPackageName();
            if (GMS_PACKAGE_NAME.equals(packageName)) {
                playServicesSessions.add(sessionInfo.getSessionId());
            }
        }
        // An existing session means an install is already under way, so it is followed instead of
        // starting a new one. In that case neither the connection timeout nor the session-created
        // timeout is armed.
        if (playServicesSessions.isEmpty()) {
            Intent packageUpdateServiceIntent = new Intent(PACKAGE_UPDATE_SERVICE_INTENT);
            packageUpdateServiceIntent.setPackage("com.android.vending");
            // If binding fails, failure is reported at once. The connection timeout armed next
            // then finds serviceConnected false, but its failure call has no effect because
            // updateComplete is already set.
            if (!context.bindService(packageUpdateServiceIntent,
                    new PackageUpdateServiceConnection(), Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Unable to connect to service");
                failure(Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
            }
            activateServiceConnectionTimeout();
        }
    }

    @WorkerThread
    private void callPackageUpdateService(ServiceConnection connection, IBinder service) {
        IPackageUpdateService packageUpdateService = IPackageUpdateService.Stub.asInterface(service);
        // Set before the remote call so the connection timeout cannot fire while a slow
        // updatePackage call is in progress.
        serviceConnected = true;

        try {
            Bundle extrasBundle = new Bundle();
            extrasBundle.putBoolean(KEY_UNAUTHENTICATED, true);

            Bundle result = packageUpdateService.updatePackage(GMS_PACKAGE_NAME, extrasBundle);

            // The service is only needed for this single call, so it is unbound before the result
            // is examined.
            context.unbindService(connection);

            if (!result.getBoolean(KEY_SUCCESS, false)) {
                Log.e(TAG, "Play services update failed to start.");
                failure(Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failure in package update service.", e);
            failure(Error.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        }

        // Armed on every path. After an earlier failure it has no effect, because failure() checks
        // updateComplete.
        activateSessionCreatedTimeout();
    }

    private void activateServiceConnectionTimeout() {
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!serviceConnected) {
                    Log.e(TAG, "Timed out while connecting to service.");
                    failure(Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                }
            }
        }, PACKAGE_UPDATE_SERVICE_CONNECTION_TIMEOUT_MS);
    }

    private void activateSessionCreatedTimeout() {
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only asks whether any session was seen. A session that appeared and already
                // finished also leaves the list empty, but by then success or failure has already
                // set updateComplete.
                if (playServicesSessions.isEmpty()) {
                    failure(Error.PLAY_SERVICES_SESSION_NOT_FOUND);
                }
            }
        }, PLAY_SERVICES_SESSION_TIMEOUT_MS);
    }


    private void success() {
        if (!updateComplete) {
            Log.i(TAG, "Play services successfully updated.");
            updateComplete = true;
            packageInstaller.unregisterSessionCallback(sessionCallback);
            callback.onSuccess();
        }
    }

    private void failure(Error reason) {
        if (!updateComplete) {
            updateComplete = true;
            packageInstaller.unregisterSessionCallback(sessionCallback);
            callback.onFailure(reason);
        }
    }

    private class PackageUpdateServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            // Captured so the worker can unbind this same connection after the call.
            final PackageUpdateServiceConnection connection = this;
            // onServiceConnected runs on the main thread, so the blocking remote call is posted to
            // backgroundHandler to match callPackageUpdateService's @WorkerThread contract.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    callPackageUpdateService(connection, service);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service has been disconnected");
        }
    }

    private class InstallSessionCallback extends PackageInstaller.SessionCallback {

        @Override
        public void onCreated(int sessionId) {
            // getSessionInfo can return null when the session is already gone; such sessions are
            // skipped.
            PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(sessionId);
            if (sessionInfo != null) {
                String packageName = sessionInfo.getAppPackageName();
                if (GMS_PACKAGE_NAME.equals(packageName)) {
                    playServicesSessions.add(sessionId);
                }
            }
        }

        @Override
        public void onBadgingChanged(int sessionId) {

        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {

        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            // Ignores sessions for other packages, and forwards progress directly on the main
            // looper.
            if (playServicesSessions.contains(sessionId)) {
                Log.i(TAG, "Play services update progress: " + progress);
                callback.onProgressChange(progress);
            }
        }

        @Override
        public void onFinished(final int sessionId, final boolean success) {
            // Posted to backgroundHandler so that list changes and the final result happen on the
            // same thread as the timeout checks.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playServicesSessions.contains(sessionId)) {
                        // The Integer cast selects List.remove(Object); without it, sessionId
                        // would be treated as an index into the list.
                        playServicesSessions.remove((Integer) sessionId);
                        // Whichever tracked session finishes first decides the outcome; after
                        // that, updateComplete makes later results do nothing.
                        if (success) {
                            success();
                        } else {
                            failure(Error.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                        }
                    }
                }
            });
        }
    }
}
