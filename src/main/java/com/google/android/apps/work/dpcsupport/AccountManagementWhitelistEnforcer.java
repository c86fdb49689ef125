package com.google.android.apps.work.dpcsupport;

import android.app.admin.DeviceAdminService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * Helper class to enforce a package and/or account management whitelist.
 */
public final class AccountManagementWhitelistEnforcer {

    private final ComponentName adminComponent;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final AccountManagementWhitelistHelper helper;
    private final Executor executor;
    private final AuthenticatorTypesGetter authenticatorTypesGetter;

    /**
     * Creates this object.
     *
     * @param context Application context.
     * @param adminComponent The DeviceAdminReceiver object for the Device Policy Client.
     */
    public AccountManagementWhitelistEnforcer(Context context, ComponentName adminComponent) {
        // Each instance gets its own executor, and that executor starts a fresh thread for every
        // submitted task.
        this(context, adminComponent, new HandlerThreadExecutor(), new AuthenticatorTypesGetter());
    }

    /**
     * Lets the executor and the authenticator lookup be supplied. Unlike context and admin
     * component, these two are not checked for null.
     */
    AccountManagementWhitelistEnforcer(Context context, ComponentName adminComponent,
            Executor executor, AuthenticatorTypesGetter authenticatorTypesGetter) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        if (adminComponent == null) {
            throw new NullPointerException("Admin component cannot be null");
        }
        this.adminComponent = adminComponent;
        devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        helper = new AccountManagementWhitelistHelper(context);
        this.executor = executor;
        this.authenticatorTypesGetter = authenticatorTypesGetter;
    }

    /**
     *  Updates the package whitelist and enforces it.
     *
     * If not null, the package name whitelist is to allow account management of a set of packages.
     *
     * @param whitelist A Set of package names for which adding accounts is allowed. If null, the
     *                     whitelist is removed.
     */
    public void updateAndEnforcePackageWhitelist(Set<String> whitelist) {
        // The ownership check runs on the caller's thread and throws there. The update itself runs
        // later on the executor, so returning does not mean the whitelist has been stored or
        // enforced.
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            throw new SecurityException("Caller is not a device or profile owner");
        }

        executor.execute(helper.getUpdateAndEnforcePackageWhitelistRunnable(
                adminComponent, whitelist, authenticatorTypesGetter));
    }

    /**
     * Updates the account management whitelist and enforces it.
     *
     * @param whitelist A Set of authenticator types that can perform account management. If null,
     *                     the whitelist is removed.
     */
    public void updateAndEnforceAccountManagementWhitelist(Set<String> whitelist) {
        // Same contract as the package variant. An empty set disables every authenticator type
        // that the stored package whitelist does not allow, while null removes this list.
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            throw new SecurityException("Caller is not a device or profile owner");
        }

        executor.execute(helper.getUpdateAndEnforceAuthenticatorWhitelistRunnable(
                adminComponent, whitelist, authenticatorTypesGetter));
    }

    /**
     * Continuously enforces the whitelist when packages are installed and updated.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class ContinuousEnforcer extends BroadcastReceiver {

        private final Executor executor;
        private final AuthenticatorTypesGetter authenticatorTypesGetter;
        /**
         * Set only by registerWith and never cleared or persisted. On API 26 and up, a new process
         * must register again before non-null whitelists are accepted.
         */
        static boolean hasRegistered;

        // 'public' because it's referenced from the manifest file.
        @SuppressWarnings("WeakerAccess")
        public ContinuousEnforcer() {
            this(new HandlerThreadExecutor(), new AuthenticatorTypesGetter());
        }

        ContinuousEnforcer(Executor executor, AuthenticatorTypesGetter authenticatorTypesGetter) {
            this.executor = executor;
            this.authenticatorTypesGetter = authenticatorTypesGetter;
        }

        /**
         * Registers the receiver with the given {@code service}.
         *
         * @param service The Device Admin service.
         * @return The ContinuousEnforcer instance.
         */
        @SuppressWarnings("deprecation")
        public static BroadcastReceiver registerWith(DeviceAdminService service) {
            // Matches installs and component changes of any package. The filter needs the
            // "package" data scheme, because these broadcasts carry a package URI and a filter
            // without a scheme only matches intents without data.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");

            // The registration lives with the service. The returned receiver is the one to pass to
            // unregisterReceiver.
            ContinuousEnforcer enforcer = new ContinuousEnforcer();
            service.registerReceiver(enforcer, filter);
            hasRegistered = true;
            return enforcer;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // This works properly only on L+ devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            final String action = intent.getAction();
            final boolean foundMatch =
                    (Intent.ACTION_PACKAGE_ADDED.equals(action)
                            || Intent.ACTION_PACKAGE_CHANGED.equals(action));
            if (foundMatch && "package".equals(intent.getScheme())) {
                // goAsync keeps the broadcast open after onReceive returns, so enforcement can run
                // off the main thread.
                final PendingResult pendingResult = goAsync();
                AccountManagementWhitelistHelper helper =
                        new AccountManagementWhitelistHelper(context);
                // Run the actual whitelist enforcing on a separate thread, using a FutureTask to
                // designate the work as complete when done.
                FutureTask<Void> futureTask =
                        new FutureTask<Void>(helper.getEnforceRunnable(authenticatorTypesGetter),
                                null) {
                    // done() runs however the task ends, including when the runnable throws, so
                    // the pending result is always finished.
                    @Override
                    protected void done() {
                        pendingResult.finish();
                    }
                };
                executor.execute(futureTask);
            }
        }
    }
}
