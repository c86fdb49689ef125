/*
 * Applies a kiosk configuration on a Samsung Knox device by first toggling Knox kiosk mode when
 * the requested configType differs from the current state, then turning the asynchronous result
 * into success or a RevivalException. The result arrives through onKioskStatus, which shares
 * lastStatus with setKioskMode under statusLock. After saving the settings, an enabled kiosk has
 * its home shortcuts rebuilt and its key, task manager, bar and restriction policies applied by
 * SDK level. If this call just turned kiosk off, those are reset to allowed.
 */
package se.selmerex.revival.plugin.deployment.kiosk;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import se.selmerex.revival.RevivalException;
import se.selmerex.util.SamsungKnox;

class KioskAccessorAES extends KioskAccessor {
    /**
     * Value lastStatus holds while no callback has arrived; being positive, it stays apart from
     * the 0 and negative codes handled below.
     */
    private static final int ERROR_NO_REPLY = 1;
    private static final int ERROR_NOTHING_SET = 2;

    private static final Object statusLock = new Object();
    /**
     * Reset to ERROR_NO_REPLY after each read, so a stale callback result is never reported for a
     * later request.
     */
    private static int lastStatus = ERROR_NO_REPLY;

    //-------------------------------------------------------------------------
    KioskAccessorAES(Context context) {
        super(context);
    }

    //-------------------------------------------------------------------------
    @Override
    public void applyConfiguration(KioskSettings configuration) throws RevivalException {
        KioskMode km = KioskMode.getInstance(context);
        // Stays ERROR_NOTHING_SET when the device already matches the request, e.g. kiosk enabled
        // and configType enable, so the status switch is skipped.
        int status = ERROR_NOTHING_SET;
        boolean kioskModeChanged = false;

        // configType: 1 = enabled, 2 = disabled
        if (km.isKioskModeEnabled()) {
            if (configuration.configType == KioskSettings.CONFIG_TYPE_DISABLE_KIOSK)
                status = setKioskMode(configuration.kioskApp, false);
        } else {
            if (configuration.configType == KioskSettings.CONFIG_TYPE_ENABLE_KIOSK)
                status = setKioskMode(configuration.kioskApp, true);
        }

        if (status != ERROR_NOTHING_SET) {
            String errorMessage = null;

            // Status codes reported by the Knox kiosk mode callback
            switch (status) {
                // Only a 0 status sets kioskModeChanged, which later selects the restore branch
                // when kiosk was turned off.
                case 0:
                    kioskModeChanged = true;
                    break;

                case ERROR_NO_REPLY:
                    errorMessage = "Timeout waiting for kiosk operation";
                    break;

                case -1:
                    errorMessage = "Kiosk mode is already enabled.";
                    break;

                case -4:
                    errorMessage = "Kiosk service is busy with other requests";
                    break;

                case -2:
                    errorMessage = "Indicates that kiosk mode is enabled by another administrator";
                    break;

                case -3:
                    errorMessage = "Kiosk home package cannot be found";
                    break;

                default:
                    errorMessage = "An unknown error occurred while performing a kiosk mode operation";
                    break;
            }

            if (errorMessage != null)
                throw new RevivalException(errorMessage);
        }

        // Read before saving so the shortcuts of the previous configuration can still be removed
        // below.
        List<String> previousAllowedApps = loadKioskSettings().allowedApps;
        saveKioskSettings(configuration);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");

        // Queried again because setKioskMode may just have changed the state.
        if (km.isKioskModeEnabled()) {
            String kioskApp = km.getKioskHomePackage();
            if (TextUtils.isEmpty(kioskApp))
                throw new RevivalException("Kiosk is enabled but no Kiosk home package found");

            km.wipeRecentTasks();

            ApplicationPolicy ap = edm.getApplicationPolicy();

            if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_5"))
                km.clearAllNotifications();

            // Every old shortcut is deleted before the new ones are added, so an app kept across
            // configurations does not get a second shortcut.
            if (previousAllowedApps != null) {
                for (KioskApp app : new KioskAppList(previousAllowedApps)) {
                    ap.deleteHomeShortcut(app.getPackageName(), kioskApp);
                }
            }

            if (configuration.allowedApps != null) {
                for (KioskApp app : new KioskAppList(configuration.allowedApps)) {
                    // Hidden apps stay allowed but get no home shortcut.
                    if (app.isHidden())
                        continue;
                    ap.addHomeShortcut(app.getPackageName(), kioskApp);
                    try {
                        // Each visible app adds a two-second pause, so five visible apps delay
                        // this call by about ten seconds.
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            List<Integer> hwKeyList = new ArrayList<>();
            hwKeyList.add(KeyEvent.KEYCODE_HOME);
            // The home key is set on its own from allowHomeHwKey.
            km.allowHardwareKeys(hwKeyList, configuration.allowHomeHwKey);

            hwKeyList = km.getHardwareKeyList();
            if (hwKeyList != null && hwKeyList.size() > 0) {
                for (int i = 0; i < hwKeyList.size(); ++i) {
                    // Only the first home entry is removed, then the loop stops so no index
                    // shifts. For example, [3, 4, 24] becomes [4, 24], and those keys follow
                    // allowOtherHwKeys.
                    if (hwKeyList.get(i) == KeyEvent.KEYCODE_HOME) {
                        hwKeyList.remove(i);
                        break;
                    }
                }
                if (hwKeyList.size() > 0)
                    km.allowHardwareKeys(hwKeyList, configuration.allowOtherHwKeys);
            }

            km.allowTaskManager(configuration.allowTaskManager);

            if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_4")) {
                RestrictionPolicy rp = edm.getRestrictionPolicy();

                // Safe mode and both lock screen views are disabled whenever kiosk is on, whatever
                // the configuration says.
                rp.allowSafeMode(false);
                rp.allowLockScreenView(1, false);
                rp.allowLockScreenView(2, false);

                // The hide calls take the inverse of the allow flags.
                km.hideSystemBar(!configuration.allowSystembar);
                km.hideNavigationBar(!configuration.allowNavigationBar);
                km.hideStatusBar(!configuration.allowStatusbar);
                km.allowMultiWindowMode(configuration.allowMultiWindowMode);
            }

            if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_5_2")) {
                km.allowAirCommandMode(configuration.allowAirCommandMode);
                km.allowAirViewMode(configuration.allowAirViewMode);
            }

        } else if (kioskModeChanged) {
            // Runs only when this call disabled kiosk. If kiosk was already off, nothing is
            // restored.
            List<Integer> hwKeyList = km.getAllBlockedHardwareKeys();
            if (hwKeyList != null && hwKeyList.size() > 0)
                km.allowHardwareKeys(hwKeyList, true);

            km.allowTaskManager(true);

            if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_4")) {
                RestrictionPolicy rp = edm.getRestrictionPolicy();

                rp.allowSafeMode(true);
                rp.allowLockScreenView(1, true);
                rp.allowLockScreenView(2, true);

                km.hideSystemBar(false);
                km.hideNavigationBar(false);
                km.hideStatusBar(false);
                km.allowMultiWindowMode(true);
            }

            if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_5_2")) {
                km.allowAirCommandMode(true);
                km.allowAirViewMode(true);
            }
        }
    }

    //-------------------------------------------------------------------------
    static void onKioskStatus(int status) {
        synchronized (statusLock) {
            // Stores the Knox result and wakes the setKioskMode call waiting on statusLock.
            KioskAccessorAES.lastStatus = status;
            statusLock.notify();
        }
    }

    //-------------------------------------------------------------------------
    private int setKioskMode(String defaultLauncherPackage, boolean enabled) throws RevivalException {
        int status = ERROR_NO_REPLY;

        try {
            KioskMode km = KioskMode.getInstance(context);

            // The request is issued while holding statusLock. A callback on another thread
            // therefore blocks until wait releases the lock, and its notify cannot be lost.
            synchronized (statusLock) {
                if (enabled) {
                    if (TextUtils.isEmpty(defaultLauncherPackage))
                        km.enableKioskMode();
                    else
                        km.enableKioskMode(defaultLauncherPackage);

                } else
                    km.disableKioskMode();
                // Waits up to 30 seconds. On timeout lastStatus is still ERROR_NO_REPLY, which
                // applyConfiguration reports as a timeout.
                statusLock.wait(30000);
                status = lastStatus;
                lastStatus = ERROR_NO_REPLY;
            }

        } catch (Exception e) {
            // Any failure, including an interrupted wait, is wrapped so callers see only
            // RevivalException.
            throw new RevivalException(e);
        }

        return status;
    }

}
