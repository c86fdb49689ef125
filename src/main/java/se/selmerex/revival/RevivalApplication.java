package se.selmerex.revival;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.multidex.MultiDexApplication;

import java.util.Locale;

import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.util.Util;

public class RevivalApplication extends MultiDexApplication {
  /**
   * Set in onCreate; every static method here depends on it and fails before then.
   */
  private static Context context = null;
  private static boolean setupWizardRunning = false;

  // Fires when application is ready to handle data requests
  @Override
  public void onCreate() {
    super.onCreate();

    try {
      context = getApplicationContext();

      Locale locale = Engine.getLocale(context);

      // Only languages are compared, so a different country with the same language does not
      // trigger setLocale.
      if (!locale.getLanguage().equals(Locale.getDefault().getLanguage()))
        Engine.setLocale(context, locale);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return;
  }

  // Accessors
  public static String getName() {
    return ResourceLocator.getString(context,"app_name");
  }

  public static Context getContext() {
    return context;
  }

  // Determines whether the app may run, based on its device/profile owner state
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static boolean isAllowedToRun() {
    boolean allowed = true;

    // Before Lollipop the app is always allowed to run.
    if (Compability.isLollipopOrLater()) {
      DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);

      // The checks below apply only when Revival is neither device owner nor profile owner.
      if (!deviceAdmin.isRevivalDeviceOwner() && !deviceAdmin.isRevivalProfileOwner()) {
        // Also fail if work profiles already exist but Revival has not been provisioned as a
        // profile owner
        allowed = !Util.hasWorkProfilesAssociatedWithSelf(context);

        if (allowed) {
          // Not allowed when the phone state permission is supported but not granted and
          // the profile provisioning status is 2
          if (Util.supportsPhoneStateButNotGranted(context))
            allowed = (AndroidEMM.getProfileProvisioningStatus(context) != AndroidEMM.STATUS_PENDING);
        }
      }
    }

    return allowed;
  }

  // Disables this application in the package manager
  public static void disable() {
    try {
      PackageManager packageManager = context.getApplicationContext().getPackageManager();

      // Flags 0 omit DONT_KILL_APP, so the system may kill this app's process as it is disabled.
      packageManager.setApplicationEnabledSetting(context.getPackageName(),
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return;
  }

  // Determine if the setup wizard is running
  public static boolean isSetupWizardRunning() {
    return setupWizardRunning;
  }

  // Set the setup wizard is running flag
  public static void setSetWizardRunning(boolean setupWizardRunning) {
    // Plain static field, shared by all callers in the process.
    RevivalApplication.setupWizardRunning = setupWizardRunning;
    return;
  }
}
