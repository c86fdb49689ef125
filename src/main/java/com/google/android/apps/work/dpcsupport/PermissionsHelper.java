/*
 * Checks that this app's manifest requests a fixed set of permissions and, on API 23 and later,
 * lets the app grant itself the dangerous ones when the helper reports it as device or profile
 * owner. ensureRequiredPermissions reads the app's own requested permissions from PackageManager
 * and walks the required list in order. For each entry that is present it calls
 * maybeGrantDangerousPermission, which checks the protection level and the current grant state
 * before asking DevicePolicyManager to grant it. The admin component given at construction is the
 * admin used for both the grant-state query and the grant.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/** Utility class for managing required permissions. */
class PermissionsHelper {

    private static final String TAG = "dpcsupport";

    /**
     * Checked in array order, and the first entry missing from the manifest ends the check, so
     * entries after it are neither checked nor granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES" };

    private final ComponentName admin;
    private final Context context;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;

    PermissionsHelper(Context context,
            ComponentName admin,
            DevicePolicyManagerHelper devicePolicyManagerHelper) {
        this.admin = admin;
        this.context = context;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    }

    /**
     * Returns true if all required permissions are declared in the manifest. Dangerous ones are
     * self-granted where possible.
     */
    boolean ensureRequiredPermissions() {
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS is what makes PackageManager fill in requestedPermissions; without
            // the flag there would be no manifest list to compare against.
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not find own package.", e);
            return false;
        }
        // Wrapped as a List only so contains() can be used, which is a linear scan over the
        // manifest's entries.
        List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);

        for (String permission : REQUIRED_PERMISSIONS) {
            if (!permissions.contains(permission)) {
                Log.e(TAG, "Missing required permission from manifest: " + permission);
                return false;
            }
            // The grant happens inside the loop, so when a later entry is missing and false is
            // returned, permissions earlier in the list may already have been granted.
            maybeGrantDangerousPermission(permission);
        }

        return true;
    }

    /**
     * Attempts to self-grant a permission if running on API 23 or later and if
     * we are the device or profile owner. If a permission is a non-dangerous permission, it is
     * ignored.
     */
    private void maybeGrantDangerousPermission(String permission) {
        // The && chain short-circuits in order. The SDK check runs first so the API 23 grant-state
        // calls are never reached on older releases, and the grant is only set when it is not
        // already in the granted state.
        if (Build.VERSION.SDK_INT >= 23
                && isPermissionDangerous(permission)
                && devicePolicyManagerHelper.isDeviceOrProfileOwner()
                && !hasPermissionGranted(admin, context.getPackageName(), permission)) {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setPermissionGrantState(admin, context.getPackageName(), permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    @TargetApi(23)
    private boolean hasPermissionGranted(ComponentName componentName, String packageName,
            String permission) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Compares the policy grant state, not whether the permission is currently held, so a
        // permission left in the default state returns false here and is then explicitly set to
        // granted.
        return devicePolicyManager.getPermissionGrantState(componentName, packageName, permission)
                == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
    }

    private boolean isPermissionDangerous(String permission) {
        PermissionInfo permissionInfo;
        try {
            // A permission not defined on this device throws NameNotFoundException, which is
            // logged and treated as not dangerous, so no grant is attempted for it.
            permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to look up permission.", e);
            return false;
        }

        // Masking with PROTECTION_MASK_BASE drops the extra flag bits in protectionLevel, so a
        // level that is dangerous plus some flag still compares equal to PROTECTION_DANGEROUS.
        return permissionInfo != null
                && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                == PermissionInfo.PROTECTION_DANGEROUS;

    }
}
