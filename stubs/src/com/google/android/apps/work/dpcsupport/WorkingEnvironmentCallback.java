// Stand-in for WorkingEnvironmentCallback of Google's DPC support library, which no registry serves: the result of
// AndroidForWorkAccountSupport.ensureWorkingEnvironment.
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {
    public enum Error {
        MISSING_PERMISSIONS,
        PLAY_STORE_OUTDATED,
        PLAY_SERVICES_UPDATE_FAILED_TO_START,
        PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
        PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
        PLAY_SERVICES_SESSION_NOT_FOUND,
        PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
        PLAY_SERVICES_UPDATE_TIMEOUT
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);

    public void onProgressChange(float progress) {
    }
}
