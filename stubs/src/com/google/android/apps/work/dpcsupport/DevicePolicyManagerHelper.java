// Stand-in for DevicePolicyManagerHelper of Google's DPC support library, which no registry serves: tells whether
// this app is the device owner or a profile owner.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

class DevicePolicyManagerHelper {
    private final DevicePolicyManager devicePolicyManager;
    private final String packageName;

    DevicePolicyManagerHelper(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        packageName = context.getPackageName();
    }

    boolean isDeviceOwner() {
        return devicePolicyManager.isDeviceOwnerApp(packageName);
    }

    boolean isDeviceOrProfileOwner() {
        return isDeviceOwner() || devicePolicyManager.isProfileOwnerApp(packageName);
    }
}
