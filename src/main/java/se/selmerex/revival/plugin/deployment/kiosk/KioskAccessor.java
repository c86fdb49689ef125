/*
 * Manages a lock-task kiosk in which this app's own Home activity is the persistent launcher and
 * only whitelisted packages may run. newInstance chooses an implementation from a bitmask:
 * device-owner lock task on Lollipop or later, otherwise the KioskAccessorAES subclass, which
 * overrides applyConfiguration. applyConfiguration first undoes every kiosk restriction and saves
 * the settings. When enabling, it then reapplies the restrictions through DeviceAdmin and enters
 * lock task. Settings persist in "kiosk.preferences" shared preferences plus a logo file, and
 * loadKioskSettings reads them back so refreshIfActive and deactivate can reapply the stored
 * state.
 */
package se.selmerex.revival.plugin.deployment.kiosk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.ui.Launcher;
import se.selmerex.util.SamsungKnox;

@SuppressWarnings("deprecation")
public class KioskAccessor {
    /**
     * The key is "configType", but the stored value is a boolean that is true only for
     * CONFIG_TYPE_ENABLE_KIOSK.
     */
    private static final String KIOSK_PREF_ENABLED = "configType";
    private static final String KIOSK_PREF_DEFAULT_LAUNCHER = "kioskApp";
    private static final String KIOSK_PREF_BACKGROUND_COLOR = "backgroundColor";
    private static final String KIOSK_LOGO_IMAGE_FILENAME = "kiosk_logo_image";
    private static final String KIOSK_PREF_TEXT_COLOR = "textColor";
    private static final String KIOSK_PREF_ALLOW_CONFIG_WIFI = "allowConfigWifi";
    private static final String KIOSK_PREF_ALLOW_CONFIG_DATETIME = "allowConfigDateTime";
    private static final String KIOSK_PREF_STAY_AWAKE = "stayAwake";
    private static final String KIOSK_PREF_ALLOWED_APPS = "allowedApps";
    /**
     * The AC, USB and wireless flags are ORed (1|2|4 gives "7"). Written to
     * STAY_ON_WHILE_PLUGGED_IN, this keeps the screen on with any power source.
     */
    private static final String BATTERY_PLUGGED_ANY = Integer.toString(BatteryManager.BATTERY_PLUGGED_AC
            | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS);
    private static final int OPERATION_REFRESH_IF_ACTIVE = 1;
    private static final int OPERATION_DEACTIVATE = 2;

    protected Context context;

    KioskAccessor(Context context) {
        this.context = context;
    }

    //-------------------------------------------------------------------------
    public static KioskAccessor newInstance(Context context) throws RevivalException {
        // 255 sets every bit, so both implementations are tried, device owner first.
        return newInstance(context, 255, false);
    }

    //-------------------------------------------------------------------------
    public static KioskAccessor newInstance(Context context, int emmImplementation, boolean failSilently)
            throws RevivalException {
        KioskAccessor kiosk = null;

        // Bit 1 selects plain lock task, used only when this app is device owner on Lollipop or
        // later.
        if ((emmImplementation & 1) > 0) {
            DeviceAdmin da = DeviceAdminCreator.newInstance(context);
            if (da.isRevivalDeviceOwner() && Compability.isLollipopOrLater()) {
                kiosk = new KioskAccessor(context);
            }
        }

        // Bit 2 is tried only when bit 1 did not already produce an accessor.
        if (kiosk == null && (emmImplementation & 2) > 0) {
            if (Compability.isSamsungKnoxAvailable(context)
                    && SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_3"))
                kiosk = new KioskAccessorAES(context);
        }

        // With failSilently, null is returned instead of throwing.
        if (kiosk == null && !failSilently)
            throw new RevivalException("Kiosk mode not supported on this device");

        return kiosk;
    }

    //-------------------------------------------------------------------------
    public static void refreshIfActive(Context context) {
        performActivationOperation(context, 255, OPERATION_REFRESH_IF_ACTIVE);
    }

    //-------------------------------------------------------------------------
    public static void deactivate(Context context) {
        deactivate(context, 255);
    }

    //-------------------------------------------------------------------------
    public static void deactivate(Context context, int emmImplementation) {
        performActivationOperation(context, emmImplementation, OPERATION_DEACTIVATE);
    }

    //-------------------------------------------------------------------------
    private static void performActivationOperation(Context context, int emmImplementation, int operation) {
        try {
            // The lookup is silent, so on devices without kiosk support this does nothing.
            KioskAccessor kiosk = newInstance(context, emmImplementation, true);
            if (kiosk != null) {
                KioskSettings config = kiosk.loadKioskSettings();
                // configType: 1 = enabled, 2 = disabled
                if (config.configType == KioskSettings.CONFIG_TYPE_ENABLE_KIOSK) {
                    if (operation == OPERATION_DEACTIVATE)
                        config.configType = KioskSettings.CONFIG_TYPE_DISABLE_KIOSK;
                    kiosk.applyConfiguration(config);
                }
            }
        } catch (Exception ex) {
            // Errors are only logged, so neither static helper throws.
            ex.printStackTrace();
        }
    }

    //-------------------------------------------------------------------------
    public void applyConfiguration(KioskSettings configuration) throws RevivalException {
        try {
            // This Home activity is disabled during teardown and re-enabled only when kiosk is
            // enabled, so outside kiosk mode it does not resolve as a HOME activity.
            ComponentName homeActivity = new ComponentName(context.getPackageName(), Launcher.class.getName() + ".Home");
            String defaultLauncherPackage = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            if (pm.getComponentEnabledSetting(homeActivity) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                pm.setComponentEnabledSetting(homeActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

            // An empty kioskApp falls back to this app's package, and that value is what gets
            // saved.
            if (TextUtils.isEmpty(configuration.kioskApp))
                configuration.kioskApp = defaultLauncherPackage;

            // Teardown empties the lock-task whitelist and clears this package's preferred home,
            // so every call starts from the unrestricted state.
            DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context.getApplicationContext());
            deviceAdmin.setLockTaskPackages(new String[] {});
            deviceAdmin.clearPackagePersistentPreferredActivities(defaultLauncherPackage);

            // Resets stay-awake, keyguard and status bar. Only the enable branch below changes
            // them, and only on Marshmallow or later.
            if (Compability.isMarshmallowOrLater()) {
                deviceAdmin.setGlobalSetting(Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0");
                deviceAdmin.setKeyguardDisabled(false);
                deviceAdmin.setStatusBarDisabled(false);
            }

            // Settings are saved before lock task is left, so the stored state reflects this
            // configuration even if the enable branch below throws.
            saveKioskSettings(configuration);
            Launcher.leaveLockTask(context);

            if (configuration.configType == KioskSettings.CONFIG_TYPE_ENABLE_KIOSK) {
                String defaultLauncherActivity = "";

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // The activity is enabled before the query so that queryIntentActivities can
                // return it.
                pm.setComponentEnabledSetting(homeActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
                // Takes the first HOME activity that belongs to this app's package.
                for (int i = 0; i < launchers.size(); ++i) {
                    if (launchers.get(i).activityInfo.packageName.equals(defaultLauncherPackage)) {
                        defaultLauncherActivity = launchers.get(i).activityInfo.name;
                        break;
                    }
                }

                if (TextUtils.isEmpty(defaultLauncherActivity))
                    throw new Exception("No launcher activity found in default launcher (Kiosk) package");

                // This app and kioskApp are added when missing so that lock task can start them.
                KioskAppList allowedApps = new KioskAppList(configuration.allowedApps);
                if (!allowedApps.containsPackage(context.getPackageName()))
                    allowedApps.add(context.getPackageName());
                if (!allowedApps.containsPackage(configuration.kioskApp))
                    allowedApps.add(configuration.kioskApp);
                deviceAdmin.setLockTaskPackages(allowedApps.toPackageNameArray());

                IntentFilter appStartFilter = new IntentFilter(Intent.ACTION_MAIN);
                appStartFilter.addCategory(Intent.CATEGORY_HOME);
                appStartFilter.addCategory(Intent.CATEGORY_DEFAULT);

                // The persistent home is always this app's own launcher activity, not kioskApp.
                deviceAdmin.clearPackagePersistentPreferredActivities(defaultLauncherPackage);
                deviceAdmin.addPersistentPreferredActivity(appStartFilter,
                        new ComponentName(defaultLauncherPackage, defaultLauncherActivity));

                if (Compability.isMarshmallowOrLater()) {
                    // Stay-awake and keyguard follow the stayAwake flag, while the status bar is
                    // disabled in every case.
                    if (configuration.stayAwake) {
                        deviceAdmin.setGlobalSetting(Settings.Global.STAY_ON_WHILE_PLUGGED_IN, BATTERY_PLUGGED_ANY);
                        deviceAdmin.setKeyguardDisabled(true);
                    }
                    deviceAdmin.setStatusBarDisabled(true);
                }

                // Entered last, after the whitelist and preferred home are in place.
                Launcher.enterLockTask(context);
            }
        } catch (Exception e) {
            // Any failure, including a missing launcher activity, is rethrown wrapped.
            throw new RevivalException(e);
        }
    }

    //-------------------------------------------------------------------------
    @SuppressLint("ApplySharedPref")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void saveKioskSettings(KioskSettings configuration) {
        SharedPreferences prefs = getSharedPreferences(context);
        Editor editor = prefs.edit();

        editor.putBoolean(KIOSK_PREF_ENABLED, configuration.configType == KioskSettings.CONFIG_TYPE_ENABLE_KIOSK);
        editor.putString(KIOSK_PREF_DEFAULT_LAUNCHER, configuration.kioskApp);
        editor.putInt(KIOSK_PREF_BACKGROUND_COLOR, configuration.backgroundColor);
        editor.putInt(KIOSK_PREF_TEXT_COLOR, configuration.textColor);
        editor.putBoolean(KIOSK_PREF_ALLOW_CONFIG_WIFI, configuration.allowConfigWifi);
        editor.putBoolean(KIOSK_PREF_ALLOW_CONFIG_DATETIME, configuration.allowConfigDateTime);
        editor.putBoolean(KIOSK_PREF_STAY_AWAKE, configuration.stayAwake);

        // A null or empty allowedApps list is saved as an empty set, and duplicates collapse.
        ArraySet<String> apps = new ArraySet<>();
        List<String> configAllowedApps = configuration.allowedApps;
        if (configAllowedApps != null && configAllowedApps.size() > 0) {
            for (String app : configAllowedApps) {
                apps.add(app);
            }
        }
        editor.putStringSet(KIOSK_PREF_ALLOWED_APPS, apps);
        // commit writes synchronously, so a following loadKioskSettings sees the new values.
        editor.commit();

        // The old logo is deleted first, so a null or empty logoImage leaves no file and a later
        // load yields no logo.
        File logoFile = new File(context.getFilesDir(), KIOSK_LOGO_IMAGE_FILENAME);
        if (logoFile.exists())
            logoFile.delete();
        if (configuration.logoImage != null && configuration.logoImage.length > 0) {
            try {
                FileOutputStream out = new FileOutputStream(logoFile, false);
                out.write(configuration.logoImage);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //-------------------------------------------------------------------------
    public static boolean IsLockTaskEnabled(Context context) {
        boolean result = false;
        try {
            SharedPreferences prefs = getSharedPreferences(context);
            // Any failure to read reports false.
            result = prefs.getBoolean(KIOSK_PREF_ENABLED, false);
        } catch (Exception e) {
        }
        return result;
    }

    //-------------------------------------------------------------------------
    public static String getSavedDefaultLauncherPackage(Context context, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        String defaultLauncher = prefs.getString(KIOSK_PREF_DEFAULT_LAUNCHER, defaultValue);

        return defaultLauncher;
    }

    //-------------------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public KioskSettings loadKioskSettings() {
        KioskSettings configuration = new KioskSettings();
        SharedPreferences prefs = getSharedPreferences(context);

        // Only the enabled case is assigned. Otherwise configType keeps the KioskSettings default.
        if (prefs.getBoolean(KIOSK_PREF_ENABLED, false))
            configuration.configType = KioskSettings.CONFIG_TYPE_ENABLE_KIOSK;
        configuration.kioskApp = prefs.getString(KIOSK_PREF_DEFAULT_LAUNCHER, "");
        // Colors that were never saved default to the app's resource colors.
        configuration.backgroundColor =
                prefs.getInt(KIOSK_PREF_BACKGROUND_COLOR, ResourceLocator.color.getColor(context, "snow_background"));
        configuration.textColor =
                prefs.getInt(KIOSK_PREF_TEXT_COLOR, ResourceLocator.color.getColor(context, "snow_text_primary"));
        configuration.allowConfigWifi = prefs.getBoolean(KIOSK_PREF_ALLOW_CONFIG_WIFI, false);
        configuration.allowConfigDateTime = prefs.getBoolean(KIOSK_PREF_ALLOW_CONFIG_DATETIME, false);
        configuration.stayAwake = prefs.getBoolean(KIOSK_PREF_STAY_AWAKE, false);

        // When no set is stored, allowedApps keeps its default. A stored set is copied in the
        // set's iteration order, which need not match the order it was saved in.
        Set<String> apps = prefs.getStringSet(KIOSK_PREF_ALLOWED_APPS, null);
        if (apps != null) {
            List<String> configAllowedApps = new ArrayList<>();
            for (String app : apps) {
                configAllowedApps.add(app);
            }
            configuration.allowedApps = configAllowedApps;
        }

        File logoFile = new File(context.getFilesDir(), KIOSK_LOGO_IMAGE_FILENAME);
        if (logoFile.exists() && logoFile.length() > 0) {
            try {
                FileInputStream in = new FileInputStream(logoFile);
                byte[] logoBytes = new byte[(int) logoFile.length()];
                int bytesRead = in.read(logoBytes);
                in.close();
                // The logo is kept only when a single read filled the whole buffer, so a short
                // read leaves logoImage unset.
                if (bytesRead == logoFile.length()) {
                    configuration.logoImage = logoBytes;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return configuration;
    }

    //-------------------------------------------------------------------------
    private static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kiosk.preferences", Context.MODE_PRIVATE);
        return prefs;
    }
}
