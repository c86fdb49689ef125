// Stand-in for AndroidForWorkAccountSupport of Google's DPC support library, which no registry serves. It readies
// the device for a managed Google Play account with the library's own helpers (required permissions, Play Store
// version, Play services update through the Play Store) and adds the work account through AccountManager, whose
// "com.google.work" authenticator (Google's account service, not rebuilt here) turns the token into the account,
// with the caller's activity for any screen it shows. Results arrive on the main thread.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

public class AndroidForWorkAccountSupport {
    private static final String TAG = "dpcsupport";
    static final String WORK_ACCOUNT_TYPE = "com.google.work";
    static final String KEY_TOKEN = "token";
    static final String KEY_DEVICE_HINT = "deviceHint";

    private final Context context;
    private final Activity activity;
    private final ComponentName admin;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler backgroundHandler;

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        this.context = context.getApplicationContext();
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.admin = admin;
    }

    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        final WorkingEnvironmentCallback onMain = new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                mainHandler.post(callback::onSuccess);
            }

            @Override
            public void onFailure(Error error) {
                mainHandler.post(() -> callback.onFailure(error));
            }

            @Override
            public void onProgressChange(float progress) {
                mainHandler.post(() -> callback.onProgressChange(progress));
            }
        };
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        backgroundHandler.post(() -> {
            if (!new PermissionsHelper(context, admin, new DevicePolicyManagerHelper(context)).ensureRequiredPermissions()) {
                onMain.onFailure(Error.MISSING_PERMISSIONS);
                return;
            }
            PlayServicesAndStoreVersionUtils versions = new PlayServicesAndStoreVersionUtils(context);
            if (!isUpToDate(versions, true)) {
                onMain.onFailure(Error.PLAY_STORE_OUTDATED);
            } else if (isUpToDate(versions, false)) {
                onMain.onSuccess();
            } else {
                new PlayServicesUpdateScheduler(context, backgroundHandler).updatePlayServices(onMain);
            }
        });
    }

    private static boolean isUpToDate(PlayServicesAndStoreVersionUtils versions, boolean playStore) {
        try {
            return playStore ? versions.isPlayStoreUpToDate() : versions.isPlayServicesUpToDate();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Not installed: " + e.getMessage());
            return false;
        }
    }

    public void addAndroidForWorkAccount(String token, final WorkAccountAddedCallback callback) {
        Bundle options = new Bundle();
        options.putString(KEY_TOKEN, token);
        AccountManager.get(context).addAccount(WORK_ACCOUNT_TYPE, null, null, options, activity, future -> {
            try {
                Bundle result = future.getResult();
                String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (TextUtils.isEmpty(name)) {
                    callback.onFailure(WorkAccountAddedCallback.Error.ACCOUNT_NOT_ADDED);
                } else {
                    callback.onAccountReady(new Account(name, WORK_ACCOUNT_TYPE), result.getString(KEY_DEVICE_HINT));
                }
            } catch (Exception e) {
                Log.e(TAG, "Adding the work account failed", e);
                callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
            }
        }, mainHandler);
    }
}
