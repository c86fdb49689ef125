/*
 * Turns a map of string policy settings into allow/deny flags and applies them to the device
 * through a DeviceAdmin wrapper. The static accept method picks the Knox subclass, the Xperia
 * subclass or this base class. The constructor fills the flags through parsePolicy, and accept
 * offers the policy to the accepted list only if it stayed valid. enforce then pushes the flags
 * once: camera and storage encryption for any admin, and Android user restrictions only when the
 * app is profile or device owner, with a wider set for device owner and several items gated by
 * platform level. isRestricted lets other code query a flag by its key, and each restriction set
 * or cleared is written to the Engine log.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.admin.DevicePolicyManager;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.deviceinfo.DeviceInfo;
import se.selmerex.revival.plugin.policyenforcement.DevicePolicyManagerPolicy;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;
import se.selmerex.util.Util;

/**
 * Holds one boolean per restriction key, plus an encryption flag and a runtime permission policy
 * number. Every flag starts in its permissive state except enableEncryption. A key absent from the
 * server map therefore leaves that item allowed, and enforce then actively clears the matching
 * user restriction instead of leaving it alone.
 */
public class RestrictionPolicy extends DevicePolicyManagerPolicy {
    /**
     * Returned by getName, so it is the identifier the policy manager sees for this class and for
     * any subclass that keeps that method.
     */
    public static final String POLICY_NAME = "restrictions";

    @Override
    public String getName() {
        return RestrictionPolicy.POLICY_NAME;
    }

    /**
     * Each public key below is the entry name looked up in the available-policies map, paired with
     * the protected flag it feeds. This class's parsePolicy reads only some of them; the rest keep
     * the initial value given here unless a subclass sets them.
     */
    public static final String ALLOW_ADD_USER = "allowadduser";
    protected boolean allowAddUser = true;

    public static final String ALLOW_APP_CONTROL = "allowappcontrol";
    protected boolean allowAppControl = true;

    public static final String ALLOW_CONFIG_CELL_BROADCASTS = "allowconfigcellbroadcast";
    protected boolean allowConfigCellBroadcast = true;

    public static final String ALLOW_CONFIG_CREDENTIALS = "allowconfigcredentials";
    protected boolean allowConfigCredentials = true;

    public static final String ALLOW_CROSS_PROFILE_COPY_PASTE = "allowcrossprofilecopypaste";
    protected boolean allowCrossProfileCopyPaste = true;

    public static final String ALLOW_MODIFY_ACCOUNTS = "allowmodifyaccounts";
    protected boolean allowModifyAccounts = true;

    public static final String ALLOW_CONFIG_MOBILE_NETWORKS = "allowconfigmobilenetworks";
    protected boolean allowConfigMobileNetworks = true;

    public static final String ALLOW_NETWORK_RESET = "allownetworkreset";
    protected boolean allowNetworkReset = true;

    public static final String ALLOW_OUTGOING_CALLS = "allowoutgoingcall";
    protected boolean allowOutgoingCall = true;

    public static final String ALLOW_REMOVE_USER = "allowremoveuser";
    protected boolean allowRemoveUser = true;

    public static final String ALLOW_SAFE_BOOT = "allowsafeboot";
    protected boolean allowSafeBoot = true;

    public static final String ALLOW_SMS = "allowsms";
    protected boolean allowSms = true;

    public static final String ALLOW_UNINSTALL_APPS = "allowuninstallapps";
    protected boolean allowUninstallApps = true;

    /**
     * Unlike the allow flags, true here imposes a restriction: enforce adds ensure_verify_apps
     * when this is true. With the defaults, an owner device therefore gets that restriction.
     */
    public static final String ENSURE_VERIFY_APPS = "ensureverifyapps";
    protected boolean ensureVerifyApps = true;

    public static final String ALLOW_CONFIG_VPN = "allowconfigvpn";
    protected boolean allowConfigVpn = true;

    public static final String ALLOW_NFC_BEAM = "allownfcbeam";
    protected boolean allowNfcBeam = true;

    public static final String ALLOW_WIFI_CONFIG = "allowwificonfig";
    protected boolean allowWifiConfig = true;

    public static final String ALLOW_BLUETOOTH_CONFIG = "allowbluetoothconfig";
    protected boolean allowBluetoothConfig = true;
    
    public static final String ALLOW_ADJUST_VOLUME = "allowadjustvolume";
    protected boolean allowAdjustVolume = true;

    /**
     * Inverse camera key. parsePolicy reads it before ALLOW_CAMERA, so when both are present
     * ALLOW_CAMERA decides allowCamera.
     */
    protected static final String TURN_OFF_CAMERA = "turnoffcamera";
    public static final String ALLOW_CAMERA = "allowcamera";
    protected boolean allowCamera = true;

    public static final String ALLOW_NON_STORE_APP_INSTALL = "allownonstoreappinstall";
    protected boolean allowNonStoreAppInstall = true;

    public static final String ALLOW_STORE_APP_INSTALL = "allowstoreappinstall";
    protected boolean allowStoreAppInstall = true;

    public static final String ALLOW_SCREEN_CAPTURE = "allowscreencapture";
    protected boolean allowScreenCapture = true;

    public static final String ALLOW_SYNC_WHILE_ROAMING = "allowsyncwhileroaming";
    protected boolean allowSyncWhileRoaming = true;
    
    public static final String ALLOW_SYNC = "allowsync";
    protected boolean allowSync = true;
    
    public static final String ALLOW_CELLULAR_DATA = "allowcellulardata";
    protected boolean allowCellularData = true;

    public static final String ALLOW_DATA_WHILE_ROAMING = "allowdatawhileroaming";
    protected boolean allowDataWhileRoaming = true;

    public static final String ALLOW_VOICE_DIALING = "allowvoicedialing";
    protected boolean allowVoiceDialing = true;

    public static final String ALLOW_YOUTUBE = "allowyoutube";
    protected boolean allowYouTube = true;

    public static final String ALLOW_BROWSER = "allowbrowser";
    protected boolean allowBrowser = true;

    public static final String ALLOW_BROWSER_AUTO_FILL = "allowbrowserautofill";
    protected boolean allowBrowserAutoFill = true;

    /**
     * Named as a forcing flag, but isRestricted negates it exactly like the allow flags.
     */
    public static final String FORCE_BROWSER_FRAUD_WARNING = "forcebrowserfraudwarning";
    protected boolean forceBrowserFraudWarning = true;

    public static final String ALLOW_BROWSER_JAVASCRIPT = "allowbrowserjavascript";
    protected boolean allowBrowserJavaScript = true;

    public static final String ALLOW_BROWSER_POPUPS = "allowbrowserpopups";
    protected boolean allowBrowserPopUps = true;

    public static final String ALLOW_BROWSER_COOKIES = "allowbrowsercookies";
    protected boolean allowBrowserCookies = true;

    public static final String ALLOW_CLOUD_BACKUP = "allowcloudbackup";
    protected boolean allowCloudBackup = true;

    public static final String ALLOW_LOCATION = "allowlocation";
    protected boolean allowLocation = true;

    public static final String ALLOW_WIFI = "allowwifi";
    protected boolean allowWifi = true;

    public static final String ALLOW_BLUETOOTH = "allowbluetooth";
    protected boolean allowBluetooth = true;

    public static final String ALLOW_NFC = "allownfc";
    protected boolean allowNfc = true;

    public static final String ALLOW_TETHERING = "allowtethering";
    protected boolean allowTethering = true;

    /**
     * Mapped by enforce to the no_physical_media user restriction, and only for device owners.
     */
    public static final String ALLOW_MEMCARD = "allowmemcard";
    protected boolean allowMemCard = true;
    
    public static final String WIPE_MEMORY_CARD = "wipememcard";
    protected boolean wipeMemCard = true;

    public static final String ALLOW_MEDIA_PLAYER_MOUNT = "allowmediaplayermount";
    protected boolean allowMediaPlayerMount = true;

    public static final String ALLOW_DEBUGGING = "allowdebugging";
    protected boolean allowDebugging = true;

    public static final String ALLOW_MICROPHONE = "allowmicrophone";
    protected boolean allowMicrophone = true;

    public static final String ALLOW_FACTORY_RESET = "allowfactoryreset";
    protected boolean allowFactoryReset = true;

    public static final String ALLOW_REMOVE_DEVICE_ADMIN = "allowremovedeviceadmin";
    protected boolean allowRemoveDeviceAdmin = true;

    public static final String ALLOW_SETTINGS_CHANGE = "allowsettingschange";
    protected boolean allowSettingsChange = true;

    public static final String ALLOW_CLIPBOARD = "allowclipboard";
    protected boolean allowClipboard = true;

    public static final String ALLOW_HOME_KEY = "allowhomekey";
    protected boolean allowHomeKey = true;

    public static final String ALLOW_CALL_HISTORY = "allowcallhistory";
    protected boolean allowCallHistory = true;

    public static final String ALLOW_SMS_HISTORY = "allowsmshistory";
    protected boolean allowSmsHistory = true;

    public static final String ALLOW_UNSECURE_VPN = "allowunsecurevpn";
    protected boolean allowUnsecureVpn = true;

    public static final String ALLOW_ADD_VPN = "allowaddvpn";
    protected boolean allowAddVpn = true;

    public static final String ALLOW_MODIFY_VPN = "allowmodifyvpn";
    protected boolean allowModifyVpn = true;

    public static final String ALLOW_FIRMWARE_RECOVERY = "allowfirmwarerecovery";
    protected boolean allowFirmwareRecovery = true;

    public static final String ALLOW_ALWAYSON_VPN = "allowalwaysonvpn";
    protected boolean allowAlwaysOnVpn = true;

    public static final String ALLOW_STATUS_BAR = "allowstatusbar";
    protected boolean allowStatusBar = true;

    public static final String ALLOW_AUTO_BOOT = "allowautoboot";
    protected boolean allowAutoBoot = true;

    public static final String ALLOW_SCREEN_SLEEP = "allowscreensleep";
    protected boolean allowScreenSleep = true;

    public static final String ALLOW_WALLPAPER_CHANGE = "allowwallpaperchange";
    protected boolean allowWallpaperChange = true;

    public static final String ALLOW_HOME_APPLICATION_CHANGE = "allowhomeapplicationchange";
    protected boolean allowHomeApplicationChange = true;

    public static final String ALLOW_REBOOT_AND_SHUTDOWN = "allowrebootandshutdown";
    protected boolean allowRebootAndShutdown = true;

    public static final String ALLOW_KIOSK_MODE = "allowkioskmodexps";
    protected boolean allowKioskModexps = true;

    public static final String ALLOW_POP_IMAP_EMAIL = "allowpopimapemail";
    protected boolean allowPopImapEmail = true;

    public static final String ALLOW_CONSUMER_EMAIL = "allowconsumeremail";
    protected boolean allowConsumerEmail = true;

    public static final String ALLOW_IRFRARED = "allowinfrared";
    protected boolean allowInfrared = true;

    public static final String ALLOW_VOICE_ROAMING = "allowvoiceroaming";
    protected boolean allowVoiceRoaming = true;

    public static final String ALLOW_ADMIN_DEACTIVATION = "allowadmindeactivation";
    protected boolean allowAdminDeactivation = true;

    public static final String ALLOW_MOCK_LOCATION = "allowmocklocation";
    protected boolean allowMockLocation = true;

    public static final String ALLOW_LOADER_MODE_OSV = "allowloadermodeosvexecution";
    protected boolean allowLoaderModeOsvExecution = true;

    public static final String ALLOW_OTA_UPGRADE = "allowotaupgrade";
    protected boolean allowOTAUpgrade = true;

    /**
     * The only flag that starts false, so storage encryption is requested only when the map
     * carries MEMORY_CARD_ENCRYPTION and booleanFromString yields true for it.
     */
    public static final String MEMORY_CARD_ENCRYPTION = "memorycardencryption";
    protected boolean enableEncryption = false;

    public static final String ALLOW_STOP_SYSTEM_APPLICATION = "allowstopsystemapplication";
    protected boolean allowStopSystemApplication = true;

    public static final String ALLOW_AIRPLANE_MODE = "allowairplanemode";
    protected boolean allowAirplaneMode = true;

    public static final String ALLOW_WIFI_DIRECT = "allowwifidirect";
    protected boolean allowWifiDirect = true;

    public static final String ALLOW_VIDEO_RECORDING = "allowvideorecording";
    protected boolean allowVideoRecording = true;
    
    public static final String ALLOW_LOCKSCREEN_MENU = "allowlockscreenmenu";
    protected boolean allowLockScreenMenu = true;

    /**
     * Passed to DeviceAdmin.setPermissionPolicy on Marshmallow or later. It stays 0 unless the map
     * supplies a plain digit string, and enforce writes it only when it differs from the device's
     * current policy.
     */
    public final static String RUNTIME_PERMISSIONS = "runtimepermissions";
    protected int runtimePermissionPolicy = 0;

    /**
     * Never set in this class. While it is true, enforce skips setEnforced, so the policy is never
     * marked enforced and every enforce call repeats the full pass.
     */
    boolean isSamsungDevice = false;
    /**
     * Assigned after parsePolicy in the constructor, so it is still null while parsePolicy runs.
     * Parsing code must not log through it; enforce uses it for all logging.
     */
    Engine engine;
    /**
     * Parses the map before anything else. A subclass override of parsePolicy therefore runs
     * before engine is assigned. On a platform older than Ice Cream Sandwich, the base parsePolicy
     * marks the policy invalid here.
     */
    protected RestrictionPolicy(IPolicyManager policyManager, HashMap<String, String> availablePolicies) {
        super(policyManager);
        parsePolicy(availablePolicies);
        engine = Engine.getInstance();
    }

    /**
     * Factory used by the policy manager. Knox support is checked first, so a device reporting
     * both Knox and Xperia for Business gets RestrictionPolicyAES. The chosen policy is added to
     * acceptedPolicies only if parsing left it valid; with this class's parsePolicy on a pre-Ice
     * Cream Sandwich platform, nothing is added.
     */
    public static void accept(IPolicyManager policyManager, HashMap<String, String> availablePolicies, List<Policy> acceptedPolicies) {
        RestrictionPolicy policy;
        if (Compability.isSamsungKnoxAvailable(policyManager.getContext())) {
            policy = new RestrictionPolicyAES(policyManager, availablePolicies);
        } else if (Compability.isXperiaForBusinessAvailable()) {
            policy = new RestrictionPolicyXPS(policyManager, availablePolicies);
        } else {
            policy = new RestrictionPolicy(policyManager, availablePolicies);
        }
        if (policy.isValid()) {
            acceptedPolicies.add(policy);
        }
    }

    /**
     * Reads each known key and overwrites its flag only when the key is present (a non-null
     * lookup), so absent keys keep the defaults declared above. Keys such as ALLOW_YOUTUBE or
     * ALLOW_BROWSER are not read here at all.
     */
    protected void parsePolicy(HashMap<String, String> availablePolicies) {
        if (Compability.isIceCreamSandwichOrLater()) {
            String policyValue = availablePolicies.get(TURN_OFF_CAMERA);
            if (policyValue != null) {
                // The turn-off value is negated, so a value booleanFromString reads as true gives
                // allowCamera false. The fallback false, once negated, leaves the camera allowed.
                allowCamera = !Util.booleanFromString(policyValue, false);
            }

            // Read after TURN_OFF_CAMERA, so it overrides it when both keys are present. For
            // example, if both values read as true, allowCamera ends up true and the camera stays
            // enabled.
            policyValue = availablePolicies.get(ALLOW_CAMERA);
            if (policyValue != null) {
                allowCamera = Util.booleanFromString(policyValue, true);
            }
            
            // The remaining boolean keys all follow the same pattern: booleanFromString gets true
            // as its fallback argument, and the field is untouched when the lookup returns null.
            policyValue = availablePolicies.get(ALLOW_WIFI_CONFIG);
            if (policyValue != null) {
                allowWifiConfig = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_BLUETOOTH_CONFIG);
            if (policyValue != null) {
                allowBluetoothConfig = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_UNINSTALL_APPS);
            if (policyValue != null) {
                allowUninstallApps = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_NON_STORE_APP_INSTALL);
            if (policyValue != null) {
                allowNonStoreAppInstall = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_NFC_BEAM);
            if (policyValue != null) {
                allowNfcBeam = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_DEBUGGING);
            if (policyValue != null) {
                allowDebugging = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_APP_CONTROL);
            if (policyValue != null) {
                allowAppControl = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_CONFIG_CREDENTIALS);
            if (policyValue != null) {
                allowConfigCredentials = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_STORE_APP_INSTALL);
            if (policyValue != null) {
                allowStoreAppInstall = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_MODIFY_ACCOUNTS);
            if (policyValue != null) {
                allowModifyAccounts = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_OUTGOING_CALLS);
            if (policyValue != null) {
                allowOutgoingCall = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_REMOVE_USER);
            if (policyValue != null) {
                allowRemoveUser = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_SMS);
            if (policyValue != null) {
                allowSms = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ENSURE_VERIFY_APPS);
            if (policyValue != null) {
                ensureVerifyApps = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_MICROPHONE);
            if (policyValue != null) {
                allowMicrophone = Util.booleanFromString(policyValue, true);
            }
            
            policyValue = availablePolicies.get(ALLOW_TETHERING);
            if (policyValue != null) {
                allowTethering = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_FACTORY_RESET);
            if (policyValue != null) {
                allowFactoryReset = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_ADD_USER);
            if (policyValue != null) {
                allowAddUser = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_CONFIG_CELL_BROADCASTS);
            if (policyValue != null) {
                allowConfigCellBroadcast = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_CROSS_PROFILE_COPY_PASTE);
            if (policyValue != null) {
                allowCrossProfileCopyPaste = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_CONFIG_MOBILE_NETWORKS);
            if (policyValue != null) {
                allowConfigMobileNetworks = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_NETWORK_RESET);
            if (policyValue != null) {
                allowNetworkReset = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_CONFIG_VPN);
            if (policyValue != null) {
                allowConfigVpn = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_SAFE_BOOT);
            if (policyValue != null) {
                allowSafeBoot = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_LOCATION);
            if (policyValue != null) {
                allowLocation = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_SCREEN_CAPTURE);
            if (policyValue != null) {
                allowScreenCapture = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_ADJUST_VOLUME);
            if (policyValue != null) {
                allowAdjustVolume = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_STATUS_BAR);
            if (policyValue != null) {
                allowStatusBar = Util.booleanFromString(policyValue, true);
            }

            // Accepted only as a non-empty string of digits, so values such as -1 or 2.0 are
            // ignored and the field stays 0; for example, "2" sets it to 2. A digit string too
            // long for an int, such as 99999999999, passes isDigitsOnly but makes Integer.parseInt
            // throw NumberFormatException out of the constructor.
            policyValue = availablePolicies.get(RUNTIME_PERMISSIONS);
            if (policyValue != null && !TextUtils.isEmpty(policyValue) && TextUtils.isDigitsOnly(policyValue)) {
                this.runtimePermissionPolicy = Integer.parseInt(policyValue);
            }

            policyValue = availablePolicies.get(ALLOW_WALLPAPER_CHANGE);
            if (policyValue != null) {
                allowWallpaperChange = Util.booleanFromString(policyValue, true);
            }

            policyValue = availablePolicies.get(ALLOW_DATA_WHILE_ROAMING);
            if (policyValue != null) {
                allowDataWhileRoaming = Util.booleanFromString(policyValue, true);
            }
            
            // The fallback passed here is true although the field starts false, so the field
            // changes only when the key is present.
            policyValue = availablePolicies.get(MEMORY_CARD_ENCRYPTION);
            if (policyValue != null) {
                enableEncryption = Util.booleanFromString(policyValue, true);
            }
            
            policyValue = availablePolicies.get(ALLOW_MEMCARD);
            if (policyValue != null) {
                allowMemCard = Util.booleanFromString(policyValue, true);
            }

        } else {
            // Marks the policy invalid so accept discards it. All flags keep their declared
            // defaults.
            this.setInvalid();
        }
    }

    /**
     * Returns the negation of the stored flag for key. For example, allowCamera false makes
     * isRestricted(ALLOW_CAMERA) return true. Keys outside this chain, such as ALLOW_SMS or
     * ALLOW_ADD_USER, match no branch and return false. A null key throws NullPointerException at
     * the first equals.
     */
    public boolean isRestricted(String key) {
        // Starting at true means an unmatched key reports "not restricted" once negated on return.
        boolean value = true;
        if(key.equals(ALLOW_CAMERA)) {
            value = this.allowCamera;
        } else if (key.equals(ALLOW_NON_STORE_APP_INSTALL)) {
            value = this.allowNonStoreAppInstall;
        } else if(key.equals(ALLOW_STORE_APP_INSTALL)) {
            value = this.allowStoreAppInstall;
        } else if (key.equals(ALLOW_SCREEN_CAPTURE)) {
            value = this.allowScreenCapture;
        } else if (key.equals(ALLOW_SYNC_WHILE_ROAMING)) {
            value = this.allowSyncWhileRoaming;
        } else if (key.equals(ALLOW_CELLULAR_DATA)) {
            value = this.allowCellularData;
        } else if (key.equals(ALLOW_DATA_WHILE_ROAMING)) {
            value = this.allowDataWhileRoaming;
        } else if (key.equals(ALLOW_VOICE_DIALING)) {
            value = this.allowVoiceDialing;
        } else if (key.equals(ALLOW_YOUTUBE)) {
            value = this.allowYouTube;
        } else if (key.equals(ALLOW_BROWSER)) {
            value = this.allowBrowser;
        } else if (key.equals(ALLOW_BROWSER_AUTO_FILL)) {
            value = this.allowBrowserAutoFill;
        } else if (key.equals(FORCE_BROWSER_FRAUD_WARNING)) {
            // Negated like the allow flags, so this reports true when forceBrowserFraudWarning is
            // false.
            value = this.forceBrowserFraudWarning;
        } else if (key.equals(ALLOW_BROWSER_JAVASCRIPT)) {
            value = this.allowBrowserJavaScript;
        } else if (key.equals(ALLOW_BROWSER_POPUPS)) {
            value = this.allowBrowserPopUps;
        } else if (key.equals(ALLOW_BROWSER_COOKIES)) {
            value = this.allowBrowserCookies;
        } else if (key.equals(ALLOW_CLOUD_BACKUP)) {
            value = this.allowCloudBackup;
        } else if (key.equals(ALLOW_LOCATION)) {
            value = this.allowLocation;
        } else if (key.equals(ALLOW_WIFI)) {
            value = this.allowWifi;
        } else if (key.equals(ALLOW_BLUETOOTH)) {
            value = this.allowBluetooth;
        } else if (key.equals(ALLOW_NFC)) {
            value = this.allowNfc;
        } else if (key.equals(ALLOW_TETHERING)) {
            value = this.allowTethering;
        } else if (key.equals(ALLOW_MEMCARD)) {
            value = this.allowMemCard;
        } else if (key.equals(ALLOW_DEBUGGING)) {
            value = this.allowDebugging;
        } else if (key.equals(ALLOW_MEDIA_PLAYER_MOUNT)) {
            value = this.allowMediaPlayerMount;
        } else if (key.equals(ALLOW_MICROPHONE)) {
            value = this.allowMicrophone;
        } else if (key.equals(ALLOW_FACTORY_RESET)) {
            value = this.allowFactoryReset;
        } else if (key.equals(ALLOW_REMOVE_DEVICE_ADMIN)) {
            value = this.allowRemoveDeviceAdmin;
        } else if (key.equals(ALLOW_SETTINGS_CHANGE)) {
            value = this.allowSettingsChange;
        } else if (key.equals(ALLOW_CLIPBOARD)) {
            value = this.allowClipboard;
        } else if (key.equals(ALLOW_HOME_KEY)) {
            value = this.allowHomeKey;
        } else if (key.equals(ALLOW_CALL_HISTORY)) {
            value = this.allowCallHistory;
        } else if (key.equals(ALLOW_SMS_HISTORY)) {
            value = this.allowSmsHistory;
        } else if (key.equals(ALLOW_UNSECURE_VPN)) {
            value = this.allowUnsecureVpn;
        } else if (key.equals(ALLOW_ADD_VPN)) {
            value = this.allowAddVpn;
        } else if (key.equals(ALLOW_MODIFY_VPN)) {
            value = this.allowModifyVpn;
        } else if (key.equals(ALLOW_ALWAYSON_VPN)) {
            value = this.allowAlwaysOnVpn;
        } else if (key.equals(ALLOW_SAFE_BOOT)) {
            value = this.allowSafeBoot;
        }

        return !value;
    }

    /**
     * Marks the policy dropped and returns the state read back afterwards. This method calls no
     * DeviceAdmin method, so nothing enforce applied is undone here.
     */
    @Override
    public boolean drop() {
        setDropped();
        return isDropped();
    }
    
    /**
     * Gate for the encryption prompt. It requires a device admin, a password quality of at least
     * PASSWORD_QUALITY_NUMERIC, readable battery info, and a battery level of 80 or more or
     * exactly -1. With checkChargeCondition true, the device must also be on AC or USB power. For
     * example, level 85 unplugged passes with false but fails with true, and level 79 fails either
     * way.
     */
    private boolean isPrerequisitesMet(boolean checkChargeCondition){
        boolean acceptable = false;
        DeviceAdmin deviceAdmin = getDeviceAdminInstance();
        if(deviceAdmin != null){
            // The DevicePolicyManager quality constants rise with strength, so this accepts
            // numeric and every stronger quality and rejects weaker ones such as
            // PASSWORD_QUALITY_SOMETHING.
            if(deviceAdmin.getPasswordQuality() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC){
                // A fresh DeviceInfo is built on each call from the policy manager's context.
                DeviceInfo deviceInfo  = new DeviceInfo(policyManager.getContext());
                DeviceInfo.BatteryInfo batteryInfo = deviceInfo.getBatteryInfo();
                if(batteryInfo != null){
                    int level = batteryInfo.getLevel();
                    // -1 is accepted alongside levels of 80 and above, so a level read as -1 does
                    // not block the prompt.
                    if(level == -1 || level >= 80){
                        if(checkChargeCondition){
                            // Any other plug value, for example wireless, leaves acceptable false.
                            int chargingStatus = batteryInfo.getAClineStatus();
                            if(chargingStatus == BatteryManager.BATTERY_PLUGGED_AC
                                    || chargingStatus == BatteryManager.BATTERY_PLUGGED_USB)
                                acceptable = true; 
                        }else{
                            acceptable = true;
                        }
                    }
                }
            }
        }
        
        return acceptable;
    }
    
    /**
     * Reconciles the device's storage encryption with enableEncryption. If encryption is wanted
     * and the status is ACTIVE, ACTIVATING, or ACTIVE_DEFAULT_KEY or higher, the notification for
     * this policy is cancelled. Otherwise encryption is requested only from INACTIVE, and the user
     * is prompted when isPrerequisitesMet(false) passes. If encryption is not wanted, it is turned
     * off only from ACTIVE or ACTIVATING.
     */
    private void storageEncryptionForStockAndroid(DeviceAdmin deviceAdmin){
        // Read once up front, so both branches decide on the status from before any change made
        // here.
        int encryptionStatus = deviceAdmin.getStorageEncryptionStatus();
        if(enableEncryption) {
            if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE 
                                        || encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING
                                        || encryptionStatus >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY){
                // Removes any encryption prompt posted earlier for this policy once encryption is
                // in place or under way.
                policyManager.cancelNotification(this);
            }else{
                
                // Other non-active statuses, such as ENCRYPTION_STATUS_UNSUPPORTED, skip
                // setStorageEncryption but still reach the prompt check below.
                if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                    deviceAdmin.setStorageEncryption(true);
                }
                
                // Called with false, so the device need not be charging for the prompt to be
                // posted.
                if(isPrerequisitesMet(false)){
                    policyManager.notifyUserForPolicy(this, StorageEncryptionPolicy.NOTIFY_CODE_PROMPT_ENCRYPTION);
                }
            }
        } else if(encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE 
                    || encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING){
            deviceAdmin.setStorageEncryption(false);
        }
    }

    /**
     * Does work only while the policy is not yet enforced, then returns the enforced state. Camera
     * and encryption settings apply for any device admin. The user-restriction block needs device
     * or profile owner, and its nested section needs device owner. Each flag there ends in either
     * addUserRestriction or clearUserRestriction, so a permissive flag removes a restriction of
     * that name.
     */
    @Override
    public boolean enforce() {
        if(!isEnforced()) {
            boolean enforced = false;
            DeviceAdmin deviceAdmin = getDeviceAdminInstance();
            // With no admin, nothing is applied and the return value is the unchanged,
            // not-enforced state.
            if(deviceAdmin != null) {
                try {
                    deviceAdmin.setCameraDisabled(!this.allowCamera);
                    storageEncryptionForStockAndroid(deviceAdmin);
                    // Set before the owner-only work. An exception thrown later in the try still
                    // leaves the policy marked enforced. One thrown by the camera or encryption
                    // calls leaves it unenforced, so the next enforce call runs the whole pass
                    // again.
                    enforced = true;
                    // Profile owners get this block; device owners get it plus the nested
                    // device-owner section further down.
                    if (deviceAdmin.isRevivalDeviceOwner() || deviceAdmin.isRevivalProfileOwner()) {
                        if (!this.allowDebugging) {
                            // Each add/clear pair logs at WARN level whichever way the flag goes,
                            // so the Revival log lists the full set applied on every pass.
                            deviceAdmin.addUserRestriction("no_debugging_features");
                            engine.writeToRevivalLog(Log.WARN, "Debugging restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_debugging_features");
                            engine.writeToRevivalLog(Log.WARN, "Debugging Clear", getClass().getSimpleName());
                        }

                        if (!this.allowMicrophone) {
                            deviceAdmin.addUserRestriction("no_unmute_microphone");
                            engine.writeToRevivalLog(Log.WARN, "Allow Microphone restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_unmute_microphone");
                            engine.writeToRevivalLog(Log.WARN, "Microphone clear", getClass().getSimpleName());
                        }

                        if (!this.allowAppControl) {
                            deviceAdmin.addUserRestriction("no_control_apps");
                            engine.writeToRevivalLog(Log.WARN, "Allow App Control restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_control_apps");
                            engine.writeToRevivalLog(Log.WARN, "App control clear", getClass().getSimpleName());
                        }

                        if (!this.allowConfigCredentials) {
                            deviceAdmin.addUserRestriction("no_config_credentials");
                            engine.writeToRevivalLog(Log.WARN, "Allow Config Credentials restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_config_credentials");
                            engine.writeToRevivalLog(Log.WARN, "Config Credentials clear", getClass().getSimpleName());
                        }

                        if (!this.allowCrossProfileCopyPaste) {
                            deviceAdmin.addUserRestriction("no_cross_profile_copy_paste");
                            engine.writeToRevivalLog(Log.WARN, "Allow Cross Profile Copy Paste restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_cross_profile_copy_paste");
                            engine.writeToRevivalLog(Log.WARN, "Cross Profile Copy Paste clear", getClass().getSimpleName());
                        }

                        // Store installs map to no_install_apps and non-store installs to
                        // no_install_unknown_sources. The first is the platform's general install
                        // restriction, so denying store installs also blocks installs from other
                        // sources.
                        if (!this.allowStoreAppInstall) {
                            deviceAdmin.addUserRestriction("no_install_apps");
                            engine.writeToRevivalLog(Log.WARN, "Allow Store App Install restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_install_apps");
                            engine.writeToRevivalLog(Log.WARN, "Store App install clear", getClass().getSimpleName());
                        }

                        if (!this.allowNonStoreAppInstall) {
                            deviceAdmin.addUserRestriction("no_install_unknown_sources");
                            engine.writeToRevivalLog(Log.WARN, "Allow Non Store App restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_install_unknown_sources");
                            engine.writeToRevivalLog(Log.WARN, "Allow Non Store App clear", getClass().getSimpleName());
                        }

                        if (!this.allowModifyAccounts) {
                            deviceAdmin.addUserRestriction("no_modify_accounts");
                            engine.writeToRevivalLog(Log.WARN, "Modify Accounts restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_modify_accounts");
                            engine.writeToRevivalLog(Log.WARN, "Modify Account clear", getClass().getSimpleName());
                        }

                        if (!this.allowRemoveUser) {
                            deviceAdmin.addUserRestriction("no_remove_user");
                            engine.writeToRevivalLog(Log.WARN, "Allow Remove User restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_remove_user");
                            engine.writeToRevivalLog(Log.WARN, "Remove user clear", getClass().getSimpleName());
                        }

                        // allowLocation maps to the no_share_location restriction.
                        if (!this.allowLocation) {
                            deviceAdmin.addUserRestriction("no_share_location");
                            engine.writeToRevivalLog(Log.WARN, "Allow Location restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_share_location");
                            engine.writeToRevivalLog(Log.WARN, "Location clear", getClass().getSimpleName());
                        }

                        if (!this.allowUninstallApps) {
                            deviceAdmin.addUserRestriction("no_uninstall_apps");
                            engine.writeToRevivalLog(Log.WARN, "Allow Uninstall Apps restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("no_uninstall_apps");
                            engine.writeToRevivalLog(Log.WARN, "uninstall Apps clear", getClass().getSimpleName());
                        }

                        // Inverted compared with the rest: a true flag adds ensure_verify_apps and
                        // false clears it.
                        if (this.ensureVerifyApps) {
                            deviceAdmin.addUserRestriction("ensure_verify_apps");
                            engine.writeToRevivalLog(Log.WARN, "ensure VerifyApps restricted", getClass().getSimpleName());
                        } else {
                            deviceAdmin.clearUserRestriction("ensure_verify_apps");
                            engine.writeToRevivalLog(Log.WARN, "verify app clear", getClass().getSimpleName());
                        }

                        // Applies to both owner kinds without a version check. The log records the
                        // disabled state, for example "Screen Captured Disabled true" when capture
                        // is not allowed.
                        deviceAdmin.setScreenCaptureDisabled(!this.allowScreenCapture);
                        engine.writeToRevivalLog(Log.WARN, "Screen Captured Disabled " + !this.allowScreenCapture, getClass().getSimpleName());
                        // The NFC beam restriction is touched only on Lollipop MR1 or later; on
                        // older platforms it is neither added nor cleared.
                        if (Compability.isLollipopMR1OrLater()) {
                            if (!this.allowNfcBeam) {
                                deviceAdmin.addUserRestriction("no_outgoing_beam");
                                engine.writeToRevivalLog(Log.WARN, "NFC Beam restricted", getClass().getSimpleName());
                            } else {
                                deviceAdmin.clearUserRestriction("no_outgoing_beam");
                                engine.writeToRevivalLog(Log.WARN, "NFC Beam clear", getClass().getSimpleName());
                            }
                        }
							// Marshmallow or later, for profile owners as well as device owners.
							if (Compability.isMarshmallowOrLater()) {
                                if (!this.allowConfigVpn) {
                                    deviceAdmin.addUserRestriction("no_config_vpn");
                                    engine.writeToRevivalLog(Log.WARN, "Config VPN Restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_config_vpn");
                                    engine.writeToRevivalLog(Log.WARN, "Config VPN Clear", getClass().getSimpleName());
                                }
                                // Reading first skips the write when the device already uses the
                                // requested policy. With the default 0, a device whose current
                                // policy is 0 gets no setPermissionPolicy call.
                                if (deviceAdmin.getPermissionPolicy() != runtimePermissionPolicy) {
                                    deviceAdmin.setPermissionPolicy(runtimePermissionPolicy);
                                }
                            }
							// Wallpaper restriction, Nougat or later, for both owner kinds.
							if (Compability.isNougatOrLater()) {
								if (!this.allowWallpaperChange) {
									deviceAdmin.addUserRestriction("no_set_wallpaper");
                                    engine.writeToRevivalLog(Log.WARN, "set wallpaper restricted", getClass().getSimpleName());
								} else {
									deviceAdmin.clearUserRestriction("no_set_wallpaper");
									engine.writeToRevivalLog(Log.WARN, "set wallpaper clear", getClass().getSimpleName());
								}
							}

                        // Device-owner-only restrictions. The entries below apply at any platform
                        // level unless they sit inside one of the version checks further down.
                        if (deviceAdmin.isRevivalDeviceOwner()) {
                                if (!this.allowWifiConfig) {
                                    deviceAdmin.addUserRestriction("no_config_wifi");
                                    engine.writeToRevivalLog(Log.WARN, "Wifi Config restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_config_wifi");
                                    engine.writeToRevivalLog(Log.WARN, "Wifi Config clear", getClass().getSimpleName());
                                }

                                if (!this.allowBluetoothConfig) {
                                    deviceAdmin.addUserRestriction("no_config_bluetooth");
                                    engine.writeToRevivalLog(Log.WARN, "Bluetooth Config restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_config_bluetooth");
                                    engine.writeToRevivalLog(Log.WARN, "Bluetooth Config clear", getClass().getSimpleName());
                                }

                                if (!this.allowTethering) {
                                    deviceAdmin.addUserRestriction("no_config_tethering");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Tethering restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_config_tethering");
                                    engine.writeToRevivalLog(Log.WARN, "Tethering clear", getClass().getSimpleName());
                                }

                                if (!this.allowFactoryReset) {
                                    deviceAdmin.addUserRestriction("no_factory_reset");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Factory Reset restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_factory_reset");
                                    engine.writeToRevivalLog(Log.WARN, "Factory Reset clear", getClass().getSimpleName());
                                }

                                if (!this.allowAddUser) {
                                    deviceAdmin.addUserRestriction("no_add_user");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Add user restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_add_user");
                                    engine.writeToRevivalLog(Log.WARN, "Add user clear", getClass().getSimpleName());
                                }

                                if (!this.allowConfigCellBroadcast) {
                                    deviceAdmin.addUserRestriction("no_config_cell_broadcasts");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Config Cell Broadcast restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_config_cell_broadcasts");
                                    engine.writeToRevivalLog(Log.WARN, "Config cell broad clear", getClass().getSimpleName());
                                }


                                // allowMemCard false adds no_physical_media, the platform
                                // restriction on mounting physical external media.
                                if (!this.allowMemCard) {
                                    deviceAdmin.addUserRestriction("no_physical_media");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Storage Mount restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_physical_media");
                                    engine.writeToRevivalLog(Log.WARN, "Storage Mount clear", getClass().getSimpleName());
                                }

                                if (!this.allowConfigMobileNetworks) {
                                    deviceAdmin.addUserRestriction("no_config_mobile_networks");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Config Mobile Networks restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_config_mobile_networks");
                                    engine.writeToRevivalLog(Log.WARN, "Config mobile app clear", getClass().getSimpleName());
                                }

                                if (!this.allowSms) {
                                    deviceAdmin.addUserRestriction("no_sms");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Sms restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_sms");
                                    engine.writeToRevivalLog(Log.WARN, "SMS clear", getClass().getSimpleName());
                                }

                                if (!this.allowOutgoingCall) {
                                    deviceAdmin.addUserRestriction("no_outgoing_calls");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Outgoing Call restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_outgoing_calls");
                                    engine.writeToRevivalLog(Log.WARN, "Outgoing call clear", getClass().getSimpleName());
                                }

                                // allowMediaPlayerMount drives no_usb_file_transfer. This class's
                                // parsePolicy never assigns it, so with this class alone it stays
                                // true and the restriction is cleared.
                                if (!this.allowMediaPlayerMount) {
                                    deviceAdmin.addUserRestriction("no_usb_file_transfer");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Usb File Transfer restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_usb_file_transfer");
                                    engine.writeToRevivalLog(Log.WARN, "Usb file transfer clear", getClass().getSimpleName());
                                }

								// Runs for device owners with no version check, like the entries
								// above it.
								if (!this.allowAdjustVolume) {
									deviceAdmin.addUserRestriction("no_adjust_volume");
                                    engine.writeToRevivalLog(Log.WARN, "adjust volume restricted", getClass().getSimpleName());
								} else {
									deviceAdmin.clearUserRestriction("no_adjust_volume");
									engine.writeToRevivalLog(Log.WARN, "adjust volume clear", getClass().getSimpleName());
								}
							// Network reset, safe boot and the status bar: device owner and
							// Marshmallow or later only. The status bar call takes the negated
							// flag, so allowStatusBar false disables it.
							if (Compability.isMarshmallowOrLater()) {
                                if (!this.allowNetworkReset) {
                                    deviceAdmin.addUserRestriction("no_network_reset");
                                    engine.writeToRevivalLog(Log.WARN, "Allow Network Reset restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_network_reset");
                                    engine.writeToRevivalLog(Log.WARN, "Network reset clear", getClass().getSimpleName());
                                }

                                if (!this.allowSafeBoot) {
                                    deviceAdmin.addUserRestriction("no_safe_boot");
                                    engine.writeToRevivalLog(Log.WARN, "Allow SafeBoot restricted", getClass().getSimpleName());
                                } else {
                                    deviceAdmin.clearUserRestriction("no_safe_boot");
                                    engine.writeToRevivalLog(Log.WARN, "Safe boot clear", getClass().getSimpleName());
                                }

                                deviceAdmin.setStatusBarDisabled(!this.allowStatusBar);
                                engine.writeToRevivalLog(Log.WARN, "Status Bar Disabled " + !this.allowStatusBar, getClass().getSimpleName());
                            }
							// Nougat or later only; maps allowDataWhileRoaming to no_data_roaming.
							if (Compability.isNougatOrLater()) {
								if (!allowDataWhileRoaming) {
									deviceAdmin.addUserRestriction("no_data_roaming");
                                    engine.writeToRevivalLog(Log.WARN, "Data while Roaming restricted", getClass().getSimpleName());
								} else {
									deviceAdmin.clearUserRestriction("no_data_roaming");
                                    engine.writeToRevivalLog(Log.WARN, "Data while Roaming allowed", getClass().getSimpleName());
								}
							}
                        }
                    }
                } catch(Exception exception) {
                    // Guards the log call against a null engine. The exception is swallowed,
                    // enforce still returns normally, and calls made before the exception are not
                    // undone.
                    if(engine != null) {
                        engine.writeToRevivalLog(Log.WARN, exception.getMessage(), getClass().getSimpleName());
                    }
                }
                // Skipped when isSamsungDevice is true, which leaves the enforced state as it was.
                if(!isSamsungDevice) setEnforced(enforced);
            }
        }

        // Also the result when the policy was already enforced, so repeated calls return true
        // without touching the device.
        return isEnforced();
    }
    

    /**
     * Same fixed title for every instance, and for subclasses unless they override getTitle.
     */
    @Override
    public String getTitle() {
        return "Restrictions policy";
    }

    @Override
    public String getNotificationText() {
        return "";
    }
}
