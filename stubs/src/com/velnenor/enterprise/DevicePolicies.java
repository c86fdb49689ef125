// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: device policies,
// kept in the app's preferences.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Most policies are boolean flags in the shared preferences through Store, false until set, and
 * each getter returns what its setter last stored; the admin argument, allowed numbers and
 * certificate paths are ignored. Bluetooth permission, factory-reset level and system UI flags are
 * stored as ints, and the last two have no getter here. A roaming call limit counts as set only
 * when the limit is above zero, and unsetting one that is not set returns 1. lockTopActivity
 * stores only whether a package name was given. App lists are string sets keyed "apps" plus the
 * list type. Packet filter rules are not kept: adding returns the array's length and removing does
 * nothing.
 */
public class DevicePolicies extends Store {
    public DevicePolicies(Context context) { super(context); }
    public boolean isTetheringDisabled(ComponentName admin) { return is("tethering"); }
    public void setTetheringDisabled(ComponentName admin, boolean value) { put("tethering", value); }
    public boolean isWifiDisabled(ComponentName admin) { return is("wifi"); }
    public void setWifiDisabled(ComponentName admin, boolean value) { put("wifi", value); }
    public boolean isNfcDisabled(ComponentName admin) { return is("nfc"); }
    public void setNfcDisabled(ComponentName admin, boolean value) { put("nfc", value); }
    public boolean isNonMarketAppsDisabled(ComponentName admin) { return is("nonMarketApps"); }
    public void setNonMarketAppsDisabled(ComponentName admin, boolean value) { put("nonMarketApps", value); }
    public boolean isBrowserDisabled(ComponentName admin) { return is("browser"); }
    public void setBrowserDisabled(ComponentName admin, boolean value) { put("browser", value); }
    public boolean isMobileDataDisabled(ComponentName admin) { return is("mobileData"); }
    public void setMobileDataDisabled(ComponentName admin, boolean value) { put("mobileData", value); }
    public boolean isTextMessagingDisabled(ComponentName admin) { return is("textMessaging"); }
    public void setTextMessagingDisabled(ComponentName admin, boolean value) { put("textMessaging", value); }
    public boolean isAutoSyncDataDisabled(ComponentName admin) { return is("autoSyncData"); }
    public void setAutoSyncDataDisabled(ComponentName admin, boolean value) { put("autoSyncData", value); }
    public boolean isAutoSyncWhenRoamingDisabled(ComponentName admin) { return is("autoSyncWhenRoaming"); }

    public void setAutoSyncWhenRoamingDisabled(ComponentName admin, boolean value) {
        put("autoSyncWhenRoaming", value);
    }

    public boolean isDataRoamingDisabled(ComponentName admin) { return is("dataRoaming"); }
    public void setDataRoamingDisabled(ComponentName admin, boolean value) { put("dataRoaming", value); }
    public boolean isLocationDisabled(ComponentName admin) { return is("location"); }
    public void setLocationDisabled(ComponentName admin, boolean value) { put("location", value); }
    public boolean isUsbMassStorageDisabled(ComponentName admin) { return is("usbMassStorage"); }
    public void setUsbMassStorageDisabled(ComponentName admin, boolean value) { put("usbMassStorage", value); }
    public boolean isMountingExternalStorageDisabled(ComponentName admin) { return is("mountingExternalStorage"); }

    public void setMountingExternalStorageDisabled(ComponentName admin, boolean value) {
        put("mountingExternalStorage", value);
    }

    public boolean isScreenshotDisabled(ComponentName admin) { return is("screenshot"); }
    public void setScreenshotDisabled(ComponentName admin, boolean value) { put("screenshot", value); }
    public boolean isClipboardDisabled(ComponentName admin) { return is("clipboard"); }
    public void setClipboardDisabled(ComponentName admin, boolean value) { put("clipboard", value); }
    public boolean isSettingsDisabled(ComponentName admin) { return is("settings"); }
    public void setSettingsDisabled(ComponentName admin, boolean value) { put("settings", value); }
    public boolean isUsbDebuggingDisabled(ComponentName admin) { return is("usbDebugging"); }
    public void setUsbDebuggingDisabled(ComponentName admin, boolean value) { put("usbDebugging", value); }
    public boolean isAddUserDisabled(ComponentName admin) { return is("addUser"); }
    public void setAddUserDisabled(ComponentName admin, boolean value) { put("addUser", value); }
    public boolean isPopImapEmailDisabled(ComponentName admin) { return is("popImapEmail"); }
    public void setPopImapEmailDisabled(ComponentName admin, boolean value) { put("popImapEmail", value); }
    public boolean isConsumerEmailDisabled(ComponentName admin) { return is("consumerEmail"); }
    public void setConsumerEmailDisabled(ComponentName admin, boolean value) { put("consumerEmail", value); }
    public boolean isInfraredDisabled(ComponentName admin) { return is("infrared"); }
    public void setInfraredDisabled(ComponentName admin, boolean value) { put("infrared", value); }
    public boolean isVoiceRoamingDisabled(ComponentName admin) { return is("voiceRoaming"); }
    public void setVoiceRoamingDisabled(ComponentName admin, boolean value) { put("voiceRoaming", value); }
    public boolean isDeactivationDisabled(ComponentName admin) { return is("deactivation"); }
    public void setDeactivationDisabled(ComponentName admin, boolean value) { put("deactivation", value); }
    public boolean isAudioRecordingDisabled(ComponentName admin) { return is("audioRecording"); }
    public void setAudioRecordingDisabled(ComponentName admin, boolean value) { put("audioRecording", value); }
    public boolean isLocalDesktopSyncDisabled(ComponentName admin) { return is("localDesktopSync"); }
    public void setLocalDesktopSyncDisabled(ComponentName admin, boolean value) { put("localDesktopSync", value); }
    public boolean isLoaderModeOsvExecutionDisabled(ComponentName admin) { return is("loaderModeOsvExecution"); }

    public void setLoaderModeOsvExecutionDisabled(ComponentName admin, boolean value) {
        put("loaderModeOsvExecution", value);
    }

    public boolean isMockLocationDisabled(ComponentName admin) { return is("mockLocation"); }
    public void setMockLocationDisabled(ComponentName admin, boolean value) { put("mockLocation", value); }
    public boolean isScreenSleepDisabled(ComponentName admin) { return is("screenSleep"); }
    public void setScreenSleepDisabled(ComponentName admin, boolean value) { put("screenSleep", value); }
    public boolean isRebootAndShutdownDisabled(ComponentName admin) { return is("rebootAndShutdown"); }
    public void setRebootAndShutdownDisabled(ComponentName admin, boolean value) { put("rebootAndShutdown", value); }
    public boolean isVolumeButtonDisabled(ComponentName admin) { return is("volumeButtons"); }
    public void setVolumeButtonsDisabled(ComponentName admin, boolean value) { put("volumeButtons", value); }
    public boolean isAutoBootModeEnabled(ComponentName admin) { return is("autoBootMode"); }
    public void setAutoBootMode(ComponentName admin, boolean value) { put("autoBootMode", value); }
    public boolean isWallpaperChangeRestricted(ComponentName admin) { return is("wallpaper"); }
    public void lockWallpaper(ComponentName admin, boolean value) { put("wallpaper", value); }
    public boolean isHomeAppChangeRestricted(ComponentName admin) { return is("homeApp"); }
    public void restrictChangeHomeApp(ComponentName admin, boolean value) { put("homeApp", value); }
    public boolean isOutgoingCallRestricted(ComponentName admin) { return is("outgoingCall"); }

    public void setOutgoingCallRestricted(ComponentName admin, boolean value, String[] allowedNumbers) {
        put("outgoingCall", value);
    }

    public boolean isSafeModeDisabled(ComponentName admin) { return is("safeMode"); }

    public void setSafeModeDisabled(ComponentName admin, boolean value, CertPath certificatePath) {
        put("safeMode", value);
    }

    public int getBluetoothPermission(ComponentName admin) { return get("bluetooth"); }
    public void setBluetoothPermission(ComponentName admin, int permission) { put("bluetooth", permission); }
    public boolean isRoamingCallLimitSet(ComponentName admin) { return is("roamingCallLimit"); }

    public int setRoamingCallLimit(ComponentName admin, long limit, long cycle) {
        put("roamingCallLimit", limit > 0);
        return 0;
    }

    public int unsetRoamingCallLimit(ComponentName admin) {
        if (!isRoamingCallLimitSet(admin)) {
            return 1;
        }
        put("roamingCallLimit", false);
        return 0;
    }

    public boolean isRoamingDataLimitEnabled(ComponentName admin) { return is("roamingDataLimit"); }

    public int setRoamingDataLimit(ComponentName admin, boolean enable, long limit, long period) {
        put("roamingDataLimit", enable);
        return 0;
    }

    public List<String> getAllowedWifiSsid(ComponentName admin) { return new ArrayList<>(set("allowedWifiSsid")); }

    public void setAllowedWifiSsid(ComponentName admin, List<String> ssids) {
        put("allowedWifiSsid", ssids != null ? new HashSet<>(ssids) : new HashSet<>());
    }

    public void setFactoryResetDisabled(ComponentName admin, int level) { put("factoryReset", level); }
    public void setSystemUIDisabled(ComponentName admin, int flags) { put("systemUI", flags); }

    public void lockTopActivity(ComponentName admin, String packageName) {
        put("lockTopActivity", packageName != null);
    }

    public void addApplicationsToList(ComponentName admin, String[] packageNames, int listType) {
        Set<String> list = set("apps" + listType);
        list.addAll(Arrays.asList(packageNames));
        put("apps" + listType, list);
    }

    public void removeApplicationsFromList(ComponentName admin, String[] packageNames, int listType) {
        Set<String> list = set("apps" + listType);
        list.removeAll(Arrays.asList(packageNames));
        put("apps" + listType, list);
    }

    public void removeAllApplicationsFromList(ComponentName admin, int listType) {
        put("apps" + listType, new HashSet<>());
    }

    public long addPacketFilterRulesToList(ComponentName admin, PacketFilterRule[] rules, int listType) {
        return rules.length;
    }

    public void removeAllPacketFilterRulesFromList(ComponentName admin) {}
}
