/*
 * Compares the installed versionCode of the Play Store and Play services packages with minimum
 * values and logs both numbers at debug level. If either package is not installed,
 * getPackageInfo's NameNotFoundException propagates to the caller instead of becoming a false
 * result.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

class PlayServicesAndStoreVersionUtils {

    private static final String TAG = "dpcsupport";

    /**
     * Minimum Play Store versionCode. The comparison is inclusive, so an installed versionCode
     * equal to this value counts as up to date.
     */
    static final int PLAY_STORE_MIN_VERSION = 80711100;
    static final int PLAY_SERVICES_MIN_VERSION = 9256000;

    /**
     * Taken from the context once and reused by both checks.
     */
    private PackageManager packageManager;

    PlayServicesAndStoreVersionUtils(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * Returns true if the installed Play Store meets the minimum required version.
     */
    boolean isPlayStoreUpToDate() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo =
                packageManager.getPackageInfo("com.android.vending", 0);
        String logMessage = String.format("Play Store required version %d, actual version %d.",
                PLAY_STORE_MIN_VERSION, packageInfo.versionCode);
        if (packageInfo.versionCode >= PLAY_STORE_MIN_VERSION) {
            Log.d(TAG, logMessage + " Does not need update.");
            return true;
        } else {
            Log.d(TAG, logMessage + " Needs update.");
            return false;
        }
    }

    boolean isPlayServicesUpToDate() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo =
                packageManager.getPackageInfo("com.google.android.gms", 0);
        // The required version is the larger of the fixed floor and the client library's
        // GOOGLE_PLAY_SERVICES_VERSION_CODE. Building against a newer library therefore raises the
        // requirement without changing PLAY_SERVICES_MIN_VERSION.
        int playServicesVersion =
                Math.max(PLAY_SERVICES_MIN_VERSION,
                        GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        String logMessage = String.format("Play Services required version %d, actual version %d.",
                playServicesVersion, packageInfo.versionCode);
        // Inclusive comparison, the same as the Play Store check.
        if (packageInfo.versionCode >= playServicesVersion) {
            Log.d(TAG, logMessage + " Does not need update.");
            return true;
        } else {
            Log.d(TAG, logMessage + " Needs update.");
            return false;
        }
    }
}
