package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

/**
 * Prevents the user from installing APKs that are not from whitelisted app stores. Only modifies
 * application restrictions that it owns.
 */
public class DeviceWideUnknownSourcesBlock {

    /**
     * Below this versionCode the restriction may still be stored, but isActive reports false.
     */
    static final int MIN_SUPPORTED_PLAY_STORE_VERSION = 80812500;
    static final String DEVICE_WIDE_UNKNOWN_SOURCES_RESTRICTION =
            "verify_apps:device_wide_unknown_source_block";

    private final Context context;
    private final ComponentName adminComponent;

    /**
     * @param context Application context.
     * @param adminComponent The ComponentName of the Device Policy Client which either manages
     *                        the device or the work profile.
     */
    public DeviceWideUnknownSourcesBlock(
            Context context, ComponentName adminComponent) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        if (adminComponent == null) {
            throw new NullPointerException("Admin component cannot be null");
        }
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * Enables the UnknownSourceBlock. Prevents the device from installing APK's that are not from
     * whitelisted app stores.
     */
    public void enable() {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Bundle playStoreBundle =
                dpm.getApplicationRestrictions(adminComponent, "com.android.vending");
        // setApplicationRestrictions replaces the whole bundle, so the existing restrictions are
        // copied and only this key changes. Other keys set by the admin survive.
        Bundle newBundle = new Bundle(playStoreBundle);
        newBundle.putBoolean(DEVICE_WIDE_UNKNOWN_SOURCES_RESTRICTION, true);
        dpm.setApplicationRestrictions(adminComponent,
                "com.android.vending", newBundle);
    }

    /**
     * Disables the UnknownSourceBlock.
     */
    public void disable() {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Bundle playStoreBundle =
                dpm.getApplicationRestrictions(adminComponent, "com.android.vending");
        Bundle newBundle = new Bundle(playStoreBundle);
        // Stores false rather than removing the key, which isActive reads the same as never
        // enabled.
        newBundle.putBoolean(DEVICE_WIDE_UNKNOWN_SOURCES_RESTRICTION, false);
        dpm.setApplicationRestrictions(adminComponent,
                "com.android.vending", newBundle);
    }

    /**
     * Indicates if the UnknownSourcesBlock was enabled by the Device Policy Client and has
     * effect on the device.
     *
     * @return {@code true} if the UnknownSourcesBlock was enabled on a supported Play Store
     * version,
     * {@code false} if the UnknownSourcesBlock was not enabled or was enabled on an unsupported
     * Play Store version.
     */
    public boolean isActive() {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Bundle playStoreBundle =
                dpm.getApplicationRestrictions(adminComponent, "com.android.vending");
        // getBoolean yields false when the key is absent, so a block that was never set reads
        // inactive and the version check is skipped.
        return playStoreBundle.getBoolean(DEVICE_WIDE_UNKNOWN_SOURCES_RESTRICTION)
                && isPlayStoreAtSupportedVersion();
    }

    private boolean isPlayStoreAtSupportedVersion() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "com.android.vending", 0);

            return packageInfo.versionCode >= MIN_SUPPORTED_PLAY_STORE_VERSION;

        } catch (NameNotFoundException e) {
            Log.e("dpcsupport", "Play store not found.", e);
            // A missing package counts as an unsupported version.
            return false;
        }
    }
}
