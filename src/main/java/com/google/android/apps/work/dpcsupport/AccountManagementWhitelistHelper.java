package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer.ContinuousEnforcer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for updating and enforcing either or both the package name or account management
 * whitelists.
 */
class AccountManagementWhitelistHelper {

    /**
     * All whitelist state lives in this private preferences file, so background enforcement can
     * read the last stored values after a restart.
     */
    static final String PREFERENCE_FILE =
            "com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer";
    static final String PREFERENCE_KEY_ADMIN_COMPONENT = "key_admin_component";
    static final String PREFERENCE_KEY_AUTHENTICATOR_WHITELIST =
            "key_account_management_whitelist";
    static final String PREFERENCE_KEY_PACKAGE_WHITELIST = "key_package_whitelist";

    private final Context context;

    AccountManagementWhitelistHelper(Context context) {
        this.context = context;
    }

    /**
     * Creates a Runnable to commit to SharedPreferences and then enforce the given package
     * whitelist. If the whitelist is not null, the Runnable does nothing unless the
     * ContinuousEnforcer has been declared in the manifest (if SDK {@literal <} 26) or registered
     * with the DeviceAdminService (if SDK {@literal >=} 26).
     *
     * @param packageWhitelist If not null, the package name whitelist is to allow account
     *                         management of a set of packages.
     * @return   The Runnable that commits and enforces the package whitelist.
     */
    Runnable getUpdateAndEnforcePackageWhitelistRunnable(final ComponentName adminComponent,
            final Set<String> packageWhitelist,
            final AuthenticatorTypesGetter authenticatorTypesGetter) {
        return new Runnable() {
            @Override
            public void run() {
                // Do not trigger the whitelist enforcer if the continuous enforcer has not be
                // setup correctly.
                if (packageWhitelist != null && !assertContinuousEnforcerEnabled()) {
                    // Returns without storing anything, so a rejected update leaves the previously
                    // stored whitelist in force.
                    return;
                }
                // Reached only if the whitelist is null or the continuous enforcer is set up.
                updatePackageWhitelist(adminComponent, packageWhitelist);

                // The authenticator list is read back from preferences, so the result is the union
                // of this new package list and the last stored authenticator list.
                enforce(adminComponent, packageWhitelist, getAuthenticatorWhitelist(),
                        authenticatorTypesGetter.getAuthenticatorTypeToPackageNameMap(context));
            }
        };
    }

    /**
     * Creates a Runnable to commit to SharedPreferences and then enforce the given account
     * management whitelist. If the whitelist is not null, the Runnable does nothing unless the
     * ContinuousEnforcer has been declared in the manifest (if SDK {@literal <} 26) or registered
     * with the DeviceAdminService (if SDK {@literal >=} 26).
     *
     * @param authenticatorWhitelist If not null, the authenticator whitelist.
     * @return The Runnable that commits and enforces the authenticator whitelist.
     */
    Runnable getUpdateAndEnforceAuthenticatorWhitelistRunnable(final ComponentName adminComponent,
            final Set<String> authenticatorWhitelist,
            final AuthenticatorTypesGetter authenticatorTypesGetter) {
        return new Runnable() {
            @Override
            public void run() {
                // Do not trigger the whitelist enforcer if the continuous enforcer has not be
                // setup correctly.
                if (authenticatorWhitelist != null && !assertContinuousEnforcerEnabled()) {
                    return;
                }
                updateAuthenticatorWhitelist(adminComponent, authenticatorWhitelist);

                // Mirror of the package runnable: the stored package list is combined with this
                // new authenticator list.
                enforce(adminComponent, getPackageWhitelist(), authenticatorWhitelist,
                        authenticatorTypesGetter.getAuthenticatorTypeToPackageNameMap(context));
            }
        };
    }

    /**
     * Checks that the continuous enforcer has been declared in Manifest (if SDK {@literal <} 26)
     * or registered with the DeviceAdminService (if SDK {@literal >=} 26).
     *
     * Will actually print an error message if this assertion fails.
     *
     * @return true only if the assertion has passed.
     */
    private boolean assertContinuousEnforcerEnabled() {
        // From API 26 only the in-process registration flag counts, and the manifest declaration
        // is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ContinuousEnforcer.hasRegistered) {
                Log.e("dpcsupport",
                        String.format("Please register %s with the DeviceAdminService",
                                ContinuousEnforcer.class.getName()));
                return false;
            }
        } else if (!isContinuousEnforcerDeclaredInManifest()) {
            Log.e("dpcsupport",
                    String.format("Please ensure that %s has been declared in the Manifest.",
                            ContinuousEnforcer.class.getName()));
            return false;
        }

        return true;
    }

    /**
     * Creates a Runnable to check if the user is still a device or profile owner and to enforce
     * the last set whitelist, if it still exists.
     *
     * <p> Running the Runnable is a no-op if the user is no longer a device/profile owner or if no
     * whitelist has been set.
     *
     * @return The Runnable that enforces the stored whitelists.
     */
    Runnable getEnforceRunnable(
            final AuthenticatorTypesGetter authenticatorTypesGetter) {
        return new Runnable() {
            @Override
            public void run() {
                // Ownership is checked again here because this runs from package broadcasts,
                // possibly long after the whitelist was stored.
                DevicePolicyManagerHelper helper = new DevicePolicyManagerHelper(context);
                // If not a device or profile owner, cannot modify the whitelist.
                if (!helper.isDeviceOrProfileOwner()) {
                    Log.e("dpcsupport", "Unable to enforce account management whitelist:"
                            + " caller is not device/profile owner");
                    return;
                }

                ComponentName adminComponent = getAdminComponent();
                Set<String> authenticatorWhitelist = getAuthenticatorWhitelist();
                Set<String> packageWhitelist = getPackageWhitelist();
                // Without this return, two null lists would make enforce enable every
                // authenticator type.
                if (adminComponent == null
                        || (packageWhitelist == null && authenticatorWhitelist == null)) {
                    Log.w("dpcsupport", "Account management whitelist has not been set up");
                    return;
                }

                enforce(adminComponent, packageWhitelist, authenticatorWhitelist,
                        authenticatorTypesGetter.getAuthenticatorTypeToPackageNameMap(context));
            }
        };
    }

    /**
     * Enforces a package and/or account management whitelist.
     *
     * <p> Result can be viewed using the following command:
     * adb shell dumpsys -t 20 account
     *
     * <p> If both packageWhitelist and authenticatorWhitelist are null, account management is
     * enabled for every authenticator type.
     *
     * @param adminComponent The DeviceAdminReceiver object for the Device Policy Client.
     * @param packageWhitelist If not null, the package name whitelist is to allow account
     *                         management of a set of packages.
     * @param authenticatorWhitelist If not null, the authenticator management whitelist. A
     *                               whitelist of authenticator types that can perform account
     *                               management.
     * @param authenticatorTypesMap A map used for translating from account type to package name.
     */
    private void enforce(ComponentName adminComponent, Set<String> packageWhitelist,
            Set<String> authenticatorWhitelist, Map<String, String> authenticatorTypesMap) {
        // Only types present in the map are touched. Types of authenticators that are not
        // currently installed keep whatever state they had.
        DevicePolicyManager manager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Go through the authenticators on the device and enable/disable account management based
        // on the whitelist.
        for (Map.Entry<String, String> entry : authenticatorTypesMap.entrySet()) {
            String accountType = entry.getKey();

            // Determine whether account management should be enabled or disabled for this
            // authenticator type.
            boolean enable =
                    (packageWhitelist == null && authenticatorWhitelist == null)
                    || (packageWhitelist != null && packageWhitelist.contains(entry.getValue()))
                    || (authenticatorWhitelist != null
                            && authenticatorWhitelist.contains(accountType));

            // Example: package list {com.a}, authenticator list {type.b}, map {type.a→com.a,
            // type.b→com.b, type.c→com.c}. Here type.a and type.b are enabled and type.c is
            // disabled. An empty set allows nothing, unlike null. The state is set on every pass,
            // so a type is re-enabled once it becomes allowed.
            manager.setAccountManagementDisabled(adminComponent, accountType, !enable);
            Log.i("dpcsupport",
                    String.format("account management for type %s: %s",
                            accountType, enable ? "ENABLED" : "DISABLED"));
        }
    }

    /**
     * putStringSet with null removes the key, which is how a null whitelist clears the stored
     * list. Each update also overwrites the stored admin component, and commit writes
     * synchronously on this worker thread.
     */
    private void updatePackageWhitelist(ComponentName adminComponent,
            Set<String> packageWhitelist) {
        // Store the whitelist to enforce in the background.
        context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCE_KEY_ADMIN_COMPONENT, adminComponent.flattenToString())
                .putStringSet(PREFERENCE_KEY_PACKAGE_WHITELIST, packageWhitelist)
                .commit();
    }

    private void updateAuthenticatorWhitelist(ComponentName adminComponent,
            Set<String> authenticatorWhitelist) {
        // Store the whitelist to enforce in the background.
        context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCE_KEY_ADMIN_COMPONENT, adminComponent.flattenToString())
                .putStringSet(PREFERENCE_KEY_AUTHENTICATOR_WHITELIST, authenticatorWhitelist)
                .commit();
    }

    /**
     * Checks the Manifest to see if the ContinuousEnforcer receiver has been declared properly.
     *
     * @return True if the receiver exists in the manifest.
     */
    private boolean isContinuousEnforcerDeclaredInManifest() {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED);
        // The empty package part only gives the intent a package URI, so it matches filters that
        // declare that scheme.
        intent.setData(Uri.fromParts("package", "", null));

        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        if (receivers != null) {
            for (ResolveInfo ri : receivers) {
                ActivityInfo ai = ri.activityInfo;
                // Receivers of any app may match, so only an enabled receiver with this exact
                // class name counts.
                if (ai.isEnabled() && ai.name.equals(ContinuousEnforcer.class.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    private ComponentName getAdminComponent() {
        String componentString = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString(PREFERENCE_KEY_ADMIN_COMPONENT, null);
        // unflattenFromString can also return null for a malformed value, and callers treat that
        // like an unset value.
        return componentString != null
                ? ComponentName.unflattenFromString(componentString) : null;
    }

    private Set<String> getPackageWhitelist() {
        // Per the SharedPreferences contract, the returned set must not be modified.
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getStringSet(PREFERENCE_KEY_PACKAGE_WHITELIST, null);
    }

    private Set<String> getAuthenticatorWhitelist() {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getStringSet(PREFERENCE_KEY_AUTHENTICATOR_WHITELIST, null);
    }
}
