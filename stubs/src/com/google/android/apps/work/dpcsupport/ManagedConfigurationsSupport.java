// Stand-in for ManagedConfigurationsSupport of Google's DPC support library, which no registry serves: lets Google
// Play apply the managed configurations the EMM server sets through the Play EMM API, by making the Play Store the
// package that manages application restrictions for this device or profile owner (Android 7 and later).
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class ManagedConfigurationsSupport {
    private final Context context;
    private final ComponentName admin;

    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
        this.context = context;
        this.admin = admin;
    }

    public void enableManagedConfigurations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !new DevicePolicyManagerHelper(context).isDeviceOrProfileOwner()) {
            Log.w("dpcsupport", "Managed configurations need Android 7 and a device or profile owner");
            return;
        }
        try {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setApplicationRestrictionsManagingPackage(admin, "com.android.vending");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Store not installed", e);
        }
    }
}
