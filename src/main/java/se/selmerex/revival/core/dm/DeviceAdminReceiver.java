/*
 * Handles device-admin broadcasts for the app. When provisioning completes it confirms whether the
 * app became device owner or profile owner, then starts enrollment (silent or through the main
 * activity) or the work-profile setup wizard. A managed-profile broadcast hands off to the engine
 * on a worker thread. Other admin and password events go to the policy manager as plugin
 * callbacks, or start the service if the engine is not running yet. Admin disable requests get a
 * warning text in the result extras.
 */
package se.selmerex.revival.core.dm;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.text.TextUtils;

import se.selmerex.revival.Compability;
import se.selmerex.revival.Logger;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.SamsungKnoxLicenseAction;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.revival.license.SamsungLicenseManager;
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor;
import se.selmerex.revival.plugin.policyenforcement.PolicyEnforcementPlugin;
import se.selmerex.revival.plugin.policyenforcement.PolicyManager;
import se.selmerex.revival.plugin.policyenforcement.policies.DeviceAdminPolicy;
import se.selmerex.revival.plugin.policyenforcement.policies.PermissionsPolicy;
import se.selmerex.revival.ui.Launcher;
import se.selmerex.revival.ui.setup.SetupWizard;
import se.selmerex.util.Util;

public class DeviceAdminReceiver extends BroadcastReceiver {

    /**
     * Uses the application context, so every caller gets the same component identity whatever
     * context it passes.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    /**
     * Holds the same key string as the platform's disable-warning extra, so the system shows the
     * text stored under it when the user tries to disable the admin.
     */
    public static final String EXTRA_DISABLE_WARNING = "android.app.extra.DISABLE_WARNING";

    public static final int REQUEST_ENABLE = 170;

    /**
     * Matches the action against fixed strings, so a broadcast with a null action would throw at
     * the first comparison.
     */
    @Override
    @TargetApi(22)
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Stays null until the policy enforcement plugin is up, which decides below whether events
        // are forwarded or the service is started instead.
        PolicyManager policyManager = PolicyEnforcementPlugin.getPolicyManager();

        if( action.equals("android.app.action.PROFILE_PROVISIONING_COMPLETE") ) {
            Logger logger = null;

            try {
                // Made for this broadcast only and released in the finally block, even when
                // provisioning handling throws.
                logger = new Logger( context, "revival.engine.log" );

                DeviceAdmin da = DeviceAdminCreator.newInstance(context);

                // All flags stay false when there is no extras bundle, so a device owner without
                // extras ends with proceed false and launches nothing.
                boolean proceed       = false;
                boolean allowEnroll   = false;
                boolean forceEnroll   = false;
                boolean silentEnroll  = false;
                EnrollmentInfo enrollmentInfo = null;

                // The bundle that provisioning passed through for the admin; it may be absent.
                PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

                try {
                    if (da.isRevivalDeviceOwner()) {
                        logger.writeToLog( 5,"SDM has been configured as a Device Owner" );

                        PermissionsPolicy.autoGrantRequestedPermissionsToSelf(context);

                        if(null != extras) {
                            // Stored as allowEnroll but later inverted: true here locks the
                            // enrollment method.
                            allowEnroll = extras.getBoolean( "sdm_lock_enroll_method", allowEnroll );
                            forceEnroll = extras.getBoolean( "sdm_force_enroll", forceEnroll );

                            enrollmentInfo = EnrollmentInfo.fromBundle( extras );
                            silentEnroll = enrollmentInfo.getSilentEnroll();

                            // Throwing here skips to the catch below with proceed still false, so
                            // a silent enrollment with incomplete data starts neither enrollment
                            // nor the activity.
                            if (silentEnroll && !enrollmentInfo.validate() )
                                throw new Exception("Not enough information provided to perform a silent enrollment");

                            proceed = true;
                        }

                    } else {
                        // If the app is neither device owner nor profile owner, the exception is
                        // only logged and no follow-up runs.
                        if (!da.isRevivalProfileOwner())
                            throw new Exception("Unknown state after profile provisioning");

                        logger.writeToLog( 5,"SDM has been configured as a Profile Owner" );

                        PermissionsPolicy.autoGrantRequestedPermissionsToSelf(context);

                        if (null != extras) {
                            Engine.importData(context, extras, logger);
                        }
                        // Falls back to the localized resource when the EMM config has no
                        // work-profile name (null or empty).
                        String profileName = AndroidEMM.get(context).workProfile.name;

                        if (TextUtils.isEmpty(profileName)) {
                            profileName = ResourceLocator.getString( context, "work_profile_name");
                        }

                        da.setProfileName(profileName);
                        da.setProfileEnabled();

                        proceed = true;
                    }
                } catch (Exception ex) {
                    // Only the message is logged; any failure above leaves proceed false.
                    logger.writeToLog( 5,ex.getMessage() );
                }

                if (proceed) {
                    // Queries ownership again rather than keeping the earlier result.
                    if (da.isRevivalDeviceOwner()) {
                        if(silentEnroll) {
                            try {
                                EnrollmentManager mgr = new EnrollmentManager(context.getApplicationContext());
                                mgr.enrollSilently( enrollmentInfo );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Intent i = Util.getMainActivityAsIntent(context, context.getPackageName());

                            // Setup the enrollment parameters for the enrollment activity.
                            i.putExtra( "se.selmerex.revival.extra.enrollment_info", enrollmentInfo );
                            // Inverted flags: with sdm_lock_enroll_method true and
                            // sdm_force_enroll false, the activity gets change-method false and
                            // cancel true.
                            i.putExtra( "enrollment.allow.change.method", !allowEnroll );
                            i.putExtra( "enrollment.allow.cancel", !forceEnroll );

                            context.startActivity(i);
                        }
                    } else {
                        // Runs on its own thread and is applied whether or not extras were
                        // supplied.
                        setDefaultEMMPolicies(da, logger);

                        if (null != extras) {
                            // No enrollment step involved.

                            Intent i = new Intent(context, SetupWizard.class);
                            // Needed because the activity is started from a receiver context, not
                            // from an activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, SetupWizard.SETUPWIZARD_TYPE_WORKPROFILE);

                            context.startActivity(i);
                        }
                    }
                }

            } finally {
                if(null != logger) {
                    logger.uninitialize();
                }
            }

        } else if( action.equals("android.app.action.MANAGED_PROFILE_PROVISIONED") ) {

            // Copied into a final local so the anonymous Runnable can capture it.
            final Context ctx = context;

            // The engine call runs off the main thread so the receiver can return without waiting
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Engine.ManagedProfileProvisioned(ctx, true);
                }
            }).start();

        } else {
            /*
             * Initialize the engine if it wasn't initialized at boot.
             */
            if (policyManager == null) {
                // With no policy manager the event is not forwarded; the service is started only
                // if the engine is registered.
                if (Engine.isRegistered(context)) {
                    RevivalService.startWithIntent(context, false);
                }
            } else {
                // Zero means no device-admin action matched; that selects the passcode plugin
                // below.
                int code = 0;

                if(action.equals("android.app.action.DEVICE_ADMIN_ENABLED")) {
                    code = DeviceAdminPolicy.NOTIFY_CODE_DEVICEADMIN_ENABLED;
                } else if(action.equals("android.app.action.DEVICE_ADMIN_DISABLED")) {
                    code = DeviceAdminPolicy.NOTIFY_CODE_DEVICEADMIN_DISABLED;
                } else if(action.equals("android.app.action.PROFILE_PROVISIONING_COMPLETE")) {
                    code = DeviceAdminPolicy.NOTIFY_CODE_PROFILE_PROVISIONING_COMPLETE;
                } else if (action.equals("android.app.action.LOCK_TASK_EXITING")) {
                    // Re-enters lock task only when kiosk lock task is enabled; no callback code
                    // is set for this action.
                    if (KioskAccessor.IsLockTaskEnabled(context))
                        Launcher.enterLockTask(context);
                }

                String plugin;

                if(0 != code) {
                    plugin = "deviceadmin";
                } else {
                    // Password actions map to fixed codes: succeeded 259, failed 257, changed 258.
                    plugin = "passcode";

                    if(action.equals("android.app.action.ACTION_PASSWORD_SUCCEEDED")) {
                        code = 259;
                    } else if(action.equals("android.app.action.ACTION_PASSWORD_FAILED")) {
                        code = 257;
                    } else if(action.equals("android.app.action.ACTION_PASSWORD_CHANGED")) {
                        code = 258;
                    }
                }

                // The two trailing arguments are always zero here.
                policyManager.handlePolicyCallback(plugin, code, 0, 0L);

                // After a failed password on a Samsung device with ELM support and no active
                // license, activation is queued as an action on Lollipop or later, otherwise
                // started directly.
                if (code == 257) {
                    if (Compability.isSamsungDevice() && SamsungLicenseManager.isELMSupported()) {
                        SamsungLicenseManager licenseManager = SamsungLicenseManager.getInstance();
                        if((null != licenseManager) && !licenseManager.isELMActivated()) {
                            if (Compability.isLollipopOrLater()) {
                                ActionManager actionManager = ActionManager.getInstance(context);
                                actionManager.addAction(new SamsungKnoxLicenseAction());
                            } else {
                                licenseManager.activateLicense();
                            }
                        }
                    }
                }
            }
        }

        // Checked apart from the chain above, so a disable request is also handled by the else
        // branch before the warning is set.
        if("android.app.action.DEVICE_ADMIN_DISABLE_REQUESTED".equals(action)) {
            CharSequence ret = onDisableRequested(context);
            if(null!=ret) {
                // Passing true creates the result bundle if none exists, so the put never hits
                // null.
                Bundle extras = getResultExtras(true);
                extras.putCharSequence(EXTRA_DISABLE_WARNING, ret);
            }
        }
    }

    /**
     * The three restrictions run in order inside one try, so an exception from one skips the ones
     * after it and only prints a stack trace.
     */
    private void setDefaultEMMPolicies(final DeviceAdmin da, final Logger logger) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.writeToLog( 5,"Disabling debugging features for user");
                    da.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);

                    logger.writeToLog( 5,"Disabling unknown sources for user");
                    da.addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);

                    /*
                     * Prevent the user from changing anything tied to their Google-accounts.
                     */
                    logger.writeToLog( 5,"Disabling modifying Google Accounts for user");
                    // Disables account management for the Google account type.
                    da.setAccountManagementDisabled("com.google", true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The localized format string takes the application name as both of its arguments.
     */
    public CharSequence onDisableRequested(Context context) {
        String applicationName = RevivalApplication.getName();
        @SuppressWarnings("deprecation")
        String disableWarning = String.format(ResourceLocator.getString( context, "disable_deviceadmin"),applicationName,applicationName);
        return disableWarning;
    }
}
