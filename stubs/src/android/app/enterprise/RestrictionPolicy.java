// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: device restrictions,
// kept in memory.
package android.app.enterprise;

public class RestrictionPolicy extends Flags {
    public boolean isAirplaneModeAllowed() { return is("airplaneMode"); }
    public boolean allowAirplaneMode(boolean allow) { return put("airplaneMode", allow); }
    public boolean isAndroidBeamAllowed() { return is("androidBeam"); }
    public boolean allowAndroidBeam(boolean allow) { return put("androidBeam", allow); }
    /**
     * The showMsg argument is ignored here and in every other check in this class that takes it;
     * in the Knox SDK, passing true makes the device show the user a message when the policy
     * blocks the feature.
     */
    public boolean isBackupAllowed(boolean showMsg) { return is("backup"); }
    public boolean setBackup(boolean allow) { return put("backup", allow); }
    public boolean isBluetoothEnabled(boolean showMsg) { return is("bluetooth"); }
    public boolean allowBluetooth(boolean allow) { return put("bluetooth", allow); }
    public boolean isCellularDataAllowed() { return is("cellularData"); }
    public boolean setCellularData(boolean allow) { return put("cellularData", allow); }
    public boolean isClipboardAllowed(boolean showMsg) { return is("clipboard"); }
    public boolean setClipboardEnabled(boolean allow) { return put("clipboard", allow); }
    public boolean isFactoryResetAllowed() { return is("factoryReset"); }
    public boolean allowFactoryReset(boolean allow) { return put("factoryReset", allow); }
    public boolean isFirmwareRecoveryAllowed(boolean showMsg) { return is("firmwareRecovery"); }
    public boolean allowFirmwareRecovery(boolean allow) { return put("firmwareRecovery", allow); }
    public boolean isHomeKeyEnabled() { return is("homeKey"); }
    public boolean setHomeKeyState(boolean allow) { return put("homeKey", allow); }
    public boolean isLockScreenEnabled(boolean showMsg) { return is("lockScreen"); }
    public boolean setLockScreenState(boolean allow) { return put("lockScreen", allow); }
    public boolean isMicrophoneEnabled(boolean showMsg) { return is("microphone"); }
    public boolean setMicrophoneState(boolean allow) { return put("microphone", allow); }
    public boolean isNFCEnabled() { return is("nfc"); }
    public boolean setEnableNFC(boolean allow) { return put("nfc", allow); }
    public boolean isNonMarketAppAllowed() { return is("nonMarketApps"); }
    public boolean setAllowNonMarketApps(boolean allow) { return put("nonMarketApps", allow); }
    public boolean isOTAUpgradeAllowed() { return is("otaUpgrade"); }
    public boolean allowOTAUpgrade(boolean allow) { return put("otaUpgrade", allow); }
    public boolean isSafeModeAllowed() { return is("safeMode"); }
    public boolean allowSafeMode(boolean allow) { return put("safeMode", allow); }
    public boolean isScreenCaptureEnabled(boolean showMsg) { return is("screenCapture"); }
    public boolean setScreenCapture(boolean allow) { return put("screenCapture", allow); }
    public boolean isSdCardEnabled() { return is("sdCard"); }
    public boolean setSdCardState(boolean allow) { return put("sdCard", allow); }
    public boolean isSettingsChangesAllowed(boolean showMsg) { return is("settingsChanges"); }
    public boolean allowSettingsChanges(boolean allow) { return put("settingsChanges", allow); }
    public boolean isStatusBarExpansionAllowed() { return is("statusBarExpansion"); }
    public boolean allowStatusBarExpansion(boolean allow) { return put("statusBarExpansion", allow); }
    public boolean isStopSystemAppAllowed() { return is("stopSystemApp"); }
    public boolean allowStopSystemApp(boolean allow) { return put("stopSystemApp", allow); }
    public boolean isTetheringEnabled() { return is("tethering"); }
    public boolean setTethering(boolean allow) { return put("tethering", allow); }
    public boolean isUsbDebuggingEnabled() { return is("usbDebugging"); }
    public boolean setUsbDebuggingEnabled(boolean allow) { return put("usbDebugging", allow); }
    public boolean isUsbMassStorageEnabled(boolean showMsg) { return is("usbMassStorage"); }
    public boolean setUsbMassStorage(boolean allow) { return put("usbMassStorage", allow); }
    public boolean isUsbMediaPlayerAvailable(boolean showMsg) { return is("usbMediaPlayer"); }
    public boolean setUsbMediaPlayerAvailability(boolean allow) { return put("usbMediaPlayer", allow); }
    public boolean isVideoRecordAllowed() { return is("videoRecord"); }
    public boolean allowVideoRecord(boolean allow) { return put("videoRecord", allow); }
    public boolean isWallpaperChangeAllowed() { return is("wallpaperChange"); }
    public boolean allowWallpaperChange(boolean allow) { return put("wallpaperChange", allow); }
    public boolean isWiFiEnabled(boolean showMsg) { return is("wifi"); }
    public boolean allowWiFi(boolean allow) { return put("wifi", allow); }
    public boolean isWifiDirectAllowed() { return is("wifiDirect"); }
    public boolean allowWifiDirect(boolean allow) { return put("wifiDirect", allow); }
    public boolean allowLockScreenView(int view, boolean allow) { return put("lockScreenView" + view, allow); }
}
