package com.velnenor.enterprise.support;

import android.content.ComponentName;
import android.net.Uri;
import android.util.Log;

import com.velnenor.enterprise.InstallObserver;

import java.lang.reflect.Method;
import java.security.cert.CertPath;
import java.util.EnumMap;

/**
 * This class checks if a feature is supported in the current version of the
 * Sony Mobile Common SDK.
 *
 * <p>The check is done by checking existence of the corresponding methods in
 * the public API.
 */
public class EnterpriseSupport {
    /**
     * Probe results keyed by feature. An entry is added once a feature has been probed, and
     * nothing in this class removes one, so later calls skip reflection. Each stored value is a
     * boxed primitive and is never null.
     */
    private static EnumMap<Feature, Boolean> mSupportedFeatures =
            new EnumMap<Feature, Boolean>(Feature.class);

    /**
     * Fully qualified class names resolved with Class.forName. If one of them no longer resolves,
     * every feature probed against that class reports false.
     */
    private static final String DEVICE_POLICIES_CLASS
            = "com.velnenor.enterprise.DevicePolicies";
    private static final String CONFIGURATION_CLASS
            = "com.velnenor.enterprise.Configuration";
    private static final String INVENTORY_CLASS
            = "com.velnenor.enterprise.Inventory";
    private static final String SECURE_STORAGE_CLASS
            = "com.velnenor.enterprise.SecureStorage";
    private static final String DEVICE_SECURITY_CLASS
            = "com.velnenor.enterprise.DeviceSecurity";
    private static final String SINGLE_SIGN_ON_CLASS
            = "com.velnenor.enterprise.kerberos.SingleSignOnSession";
    private static final String SINGLE_SIGN_ON_SETTINGS_CLASS
            = "com.velnenor.enterprise.kerberos.SingleSignOnSettings";
    private static final String DEVICE_CONTROL_CLASS
            = "com.velnenor.enterprise.DeviceControl";
    /**
     * Log tag for the message written when a feature has no case in the switch.
     */
    private static final String TAG = "EnterpriseSupport";
    private static final boolean DEBUG = false;

    /**
     * Available features of the Sony Mobile Common SDK.
     */
    public static enum Feature {
        /**
         * Feature for adding and removing VPN configuration.
         */
        ADD_REMOVE_VPN_CONFIGURATION,

        /**
         * Feature for listing VPN configuration names.
         */
        LIST_VPN_CONFIGURATION_NAMES,

        /**
         * Feature for adding EAS account.
         */
        ADD_EAS_ACCOUNT,

        /**
         * Feature for adding EAS account with client certificate.
         */
        ADD_EAS_ACCOUNT_WITH_CLIENT_CERT,

        /**
         * Feature for adding and removing email account.
         */
        ADD_REMOVE_EMAIL_ACCOUNT,

        /**
         * Feature for installing an X.509 certificate.
         */
        INSTALL_CERTIFICATES,

        /**
         * Feature for installing an X.509 certificate without user
         * verification.
         */
        INSTALL_CERTIFICATES_SILENTLY,

        /**
         * Feature for installing and removing an application.
         */
        INSTALL_UNINSTALL_APPLICATION,

        /**
         * Feature for installing and removing an application with specifying
         * certificate path.
         */
        INSTALL_UNINSTALL_APP_WITH_CERT_PATH,

        /**
         * Feature for listing and removing certificates.
         */
        LIST_REMOVE_CERTIFICATES,

        /**
         * Feature for disabling mounting of external storage.
         */
        MOUNTING_EXTERNAL_STORAGE,

        /**
         * Feature for disabling Wi-fi.
         */
        DISABLE_WIFI,

        /**
         * Feature for retrieving if bluetooth permission is set.
         */
        BLUETOOTH_PERMISSIONS,

        /**
         * Feature for disabling tethering.
         */
        DISABLE_TETHERING,

        /**
         * Feature for disabling local desktop sync.
         */
        DISABLE_LOCAL_DESKTOP_SYNC,

        /**
         * Feature for restricting simple passwords.
         */
        RESTRICT_SIMPLE_PASSWORD,

        /**
         * Feature for disabling the browser.
         */
        DISABLE_BROWSER,

        /**
         * Feature for disabling applications.
         */
        DISABLE_APPLICATION,

        /**
         * Feature for releasing all policies.
         */
        RELEASE_POLICIES,

        /**
         * Feature for adding and removing applications to and from the black
         * and white lists.
         */
        BLACK_AND_WHITE_LIST,

        /**
         * Feature for disabling infrared.
         */
        DISABLE_INFRARED,

        /**
         * Feature for disabling data roaming.
         */
        DISABLE_DATA_ROAMING,

        /**
         * Feature for disabling data roaming per SIM.
         */
        DISABLE_DATA_ROAMING_PER_SIM,

        /**
         * Feature for disabling non market apps.
         */
        DISABLE_NON_MARKET_APPS,

        /**
         * Feature for disabling auto-sync for roaming networks.
         */
        DISABLE_ROAMING_AUTO_SYNC,

        /**
         * Feature for disabling USB debugging.
         */
        DISABLE_USB_DEBUGGING,

        /**
         * Feature for disabling location services.
         */
        DISABLE_LOCATION,

        /**
         * Feature for disabling screenshot capability.
         */
        DISABLE_SCREENSHOT,

        /**
         * Feature for disabling USB mass storage.
         */
        DISABLE_USB_MASS_STORAGE,

        /**
         * Feature for disabling text messaging.
         */
        DISABLE_TEXT_MESSAGING,

        /**
         * Feature for limiting the amount of roaming data used.
         */
        LIMIT_ROAMING_DATA,

        /**
         * Feature for limiting outgoing phone calls made while roaming.
         */
        LIMIT_ROAMING_PHONE_CALL,

        /**
         * Feature for adding data roaming limits per SIM-card.
         */
        LIMIT_ROAMING_PER_SIM,

        /**
         * Feature for disabling POP and IMAP email.
         */
        DISABLE_POP_IMAP_EMAIL,

        /**
         * Feature for disabling Consumer E-mail application.
         */
        DISABLE_CONSUMER_EMAIL,

        /**
         * Feature for disabling user deactivation.
         */
        DISABLE_DEACTIVATION,

        /**
         * Feature for controlling packet filtering rules.
         */
        PACKET_FILTER,

        /**
         * Feature for disabling adding of multiple users and guest
         * user.
         */
        DISABLE_ADDING_GUEST_USER,

        /**
         * Feature for disabling safe mode.
         */
        DISABLE_SAFE_MODE,

        /**
         * Feature for disabling autosync for all accounts.
         */
        DISABLE_AUTO_SYNC_DATA,

        /**
         * Feature for disabling mobile data.
         */
        DISABLE_MOBILE_DATA,

        /**
         * Feature for disabling audio recording.
         */
        DISABLE_AUDIO_RECORDING,

        /**
         * Feature for disabling Settings application.
         */
        DISABLE_SETTINGS,

        /**
         * Feature for disabling voice roaming.
         */
        DISABLE_VOICE_ROAMING,

        /**
         * Feature for disabling NFC functionality.
         */
        DISABLE_NFC,

        /**
         * Feature for disabling background data.
         */
        DISABLE_BACKGROUND_DATA,

        /**
         * Feature for disabling reboot and shutdown.
         */
        DISABLE_REBOOT_SHUTDOWN,

        /**
         * Feature for disabling loader mode OSV execution.
         */
        DISABLE_OSV,

        /**
         * Feature for setting device's auto-boot mode.
         */
        AUTO_BOOT_MODE,

        /**
         * Feature for disabling mock locations.
         */
        DISABLE_MOCK_LOCATION,

        /**
         * Feature for disabling clipboard.
         */
        DISABLE_CLIPBOARD,

        /**
         * Feature for locking the device using OTP(one time password).
         */
        OTP_LOCK,

        /**
         * Feature for getting mobile data usage.
         */
        MOBILE_DATA_USAGE,

        /**
         * Feature for getting rooting status of the device.
         */
        ROOTING_STATUS,

        /**
         * Feature for getting the EAS device id.
         */
        EAS_DEVICE_ID,

        /**
         * Feature for getting attestation data.
         */
        ATTESTATION_DATA,

        /**
         * Feature for querying status of SD card encryption.
         */
        ENCRYPTED_SDCARD,

        /**
         * Feature for wiping external SD card.
         */
        WIPE_DATA,

        /**
         * Feature for single sign-on using kerberos.
         */
        SINGLE_SIGN_ON,

        /**
         * Feature for locking wallpaper.
         */
        LOCK_WALLPAPER,

        /**
         * Feature for restricting outgoing calls.
         */
        RESTRICT_OUTGOING_CALL,

        /**
         * Feature for setting contacts editing whitelist.
         */
        CONTACTS_EDIT_WHITELIST,

        /**
         * Feature for getting uncontrolled rooting status of the device.
         */
        UNCONTROLLED_ROOTING_STATUS,

        /**
         * Feature for adding or modifying APNs.
         */
        CONTROL_APN,

        /**
         * Feature for disabling factory reset.
         */
        DISABLE_FACTORY_RESET,

        /**
         * Feature for setting single sign on configuration.
         */
        SINGLE_SIGN_ON_CONFIG,

        /**
         * Feature for Enabling/Disabling location setting button in settings.
         */
        LOCATION_SETTING_FIXED_ON,

        /**
         * Feature for Enabling/Disabling the sleep function of the device.
         */
        DISABLE_SCREEN_SLEEP,

        /**
         * Feature for locking the top running activity in the device.
         */
        LOCK_TOP_ACTIVITY,

        /**
         * Feature for controlling the visibility of the system bar and the
         * status bars on the launcher idle screen.
         */
        DISABLE_SYSTEM_UI,

        /**
         * Feature for controlling the device.
         */
        DEVICE_CONTROL,

        /**
         * Feature for restricting changes of the home application.
         */
        RESTRICT_CHANGE_HOME_APP,

        /**
         * Feature for disabling the volume buttons.
         */
        DISABLE_VOLUME_BUTTONS,

        /**
         * Feature for allowing an SSID.
         */
        ALLOWED_WIFI_SSID
    }

    /**
     * Checks if the given feature is supported.
     *
     * @param feature the feature to check
     * @return {@code true} if the feature is supported, {@code false} otherwise
     */
    public static boolean isFeatureSupported(Feature feature) {
        boolean result = false;

        if (mSupportedFeatures.containsKey(feature)) {
            // Unboxing cannot meet null here, because only the primitive result is ever stored.
            result = mSupportedFeatures.get(feature);
        } else {
            // A null feature is never a key in the map, so it reaches this switch, which throws
            // NullPointerException.
            switch (feature) {
                case ADD_REMOVE_VPN_CONFIGURATION:
                    result = isAddRemoveVPNSupported();
                    break;

                case LIST_VPN_CONFIGURATION_NAMES:
                    result = isListVPNSupported();
                    break;

                case ADD_EAS_ACCOUNT:
                    result = isEasAccountSupported();
                    break;

                case ADD_EAS_ACCOUNT_WITH_CLIENT_CERT:
                    result = isEasAccountWithClientCertSupported();
                    break;

                case ADD_REMOVE_EMAIL_ACCOUNT:
                    result = isEmailAccountSupported();
                    break;

                case INSTALL_CERTIFICATES:
                    result = isInstallCertificatesSupported();
                    break;

                case INSTALL_CERTIFICATES_SILENTLY:
                    result = isInstallCertificatesSilentlySupported();
                    break;

                case INSTALL_UNINSTALL_APPLICATION:
                    result = isInstallPackageSupported();
                    break;

                case INSTALL_UNINSTALL_APP_WITH_CERT_PATH:
                    result = isInstallPackageWithCertPathSupported();
                    break;

                case LIST_REMOVE_CERTIFICATES:
                    result = isListRemoveCertificatesSupported();
                    break;

                case MOUNTING_EXTERNAL_STORAGE:
                    result = isDisableExternalStorageSupported();
                    break;

                case DISABLE_WIFI:
                    result = isDisableWifiSupported();
                    break;

                case BLUETOOTH_PERMISSIONS:
                    result = isBluetoothPermissionSupported();
                    break;

                case DISABLE_TETHERING:
                    result = isDisableTetheringSupported();
                    break;

                case DISABLE_LOCAL_DESKTOP_SYNC:
                    result = isDisableDesktopSyncSupported();
                    break;

                case RESTRICT_SIMPLE_PASSWORD:
                    result = isRestrictSimplePasswordSupported();
                    break;

                case DISABLE_BROWSER:
                    result = isDisableBrowserSupported();
                    break;

                case DISABLE_APPLICATION:
                    result = isDisableApplicationSupported();
                    break;

                case RELEASE_POLICIES:
                    result = isReleasePoliciesSupported();
                    break;

                case BLACK_AND_WHITE_LIST:
                    result = isBlackAndWhiteListSupported();
                    break;

                case DISABLE_INFRARED:
                    result = isDisableInfraredSupported();
                    break;

                case DISABLE_DATA_ROAMING:
                    result = isDisableDataRoamingSupported();
                    break;

                case DISABLE_DATA_ROAMING_PER_SIM:
                    result = isDisableDataRoamingPerSimSupported();
                    break;

                case DISABLE_NON_MARKET_APPS:
                    result = isDisableNonMarketAppsSupported();
                    break;

                case DISABLE_ROAMING_AUTO_SYNC:
                    result = isDisableAutoSyncWhenRoamingSupported();
                    break;

                case DISABLE_USB_DEBUGGING:
                    result = isDisableUsbDebuggingSupported();
                    break;

                case DISABLE_LOCATION:
                    result = isDisableLocationSupported();
                    break;

                case DISABLE_SCREENSHOT:
                    result = isDisableScreenshotSupported();
                    break;

                case DISABLE_USB_MASS_STORAGE:
                    result = isDisableUsbMassStorageSupported();
                    break;

                case DISABLE_TEXT_MESSAGING:
                    result = isDisableTextMessagingSupported();
                    break;

                case LIMIT_ROAMING_DATA:
                    result = isDataRoamingLimitSupported();
                    break;

                case LIMIT_ROAMING_PHONE_CALL:
                    result = isPhoneRoamingLimitSupported();
                    break;

                case LIMIT_ROAMING_PER_SIM:
                    result = isRoamingLimitPerSimSupported();
                    break;

                case DISABLE_POP_IMAP_EMAIL:
                    result = isDisablePopImapEmailSupported();
                    break;

                case DISABLE_CONSUMER_EMAIL:
                    result = isConsumerEmailSupported();
                    break;

                case DISABLE_DEACTIVATION:
                    result = isDisableDeactivationSupported();
                    break;

                case PACKET_FILTER:
                    result = isPacketFilteringSupported();
                    break;

                case DISABLE_ADDING_GUEST_USER:
                    result = isDisableAddUserSupported();
                    break;

                case DISABLE_SAFE_MODE:
                    result = isDisableSafeModeSupported();
                    break;

                case DISABLE_MOBILE_DATA:
                    result = isDisableMobileDataSupported();
                    break;

                case DISABLE_AUDIO_RECORDING:
                    result = isDisableAudioRecordingSupported();
                    break;

                case DISABLE_SETTINGS:
                    result = isDisableSettingsSupported();
                    break;

                case DISABLE_VOICE_ROAMING:
                    result = isDisableVoiceRoamingSupported();
                    break;

                case DISABLE_AUTO_SYNC_DATA:
                    result = isDisableAutoSyncDataSupported();
                    break;

                case DISABLE_NFC:
                    result = isDisableNfcSupported();
                    break;

                case DISABLE_BACKGROUND_DATA:
                    // Reports false without probing any class, and the value is cached like any
                    // other result.
                    result = false;
                    break;

                case OTP_LOCK:
                    result = isOtpLockSupported();
                    break;

                case MOBILE_DATA_USAGE:
                    result = isMobileDataUsageSupported();
                    break;

                case ROOTING_STATUS:
                    result = isRootingStatusSupported();
                    break;

                case EAS_DEVICE_ID:
                    result = isEasDeviceIdSupported();
                    break;

                case ATTESTATION_DATA:
                    result = isAttestationDataSupported();
                    break;

                case ENCRYPTED_SDCARD:
                    result = isSdCardEncryptionSupported();
                    break;

                case WIPE_DATA:
                    result = isWipeSdCardSupported();
                    break;

                case DISABLE_FACTORY_RESET:
                    result = isDisableFactoryResetSupported();
                    break;

                case DISABLE_REBOOT_SHUTDOWN:
                    result = isDisableRebootShutdownSupported();
                    break;

                case DISABLE_OSV:
                    result = isDisableOsvSupported();
                    break;

                case AUTO_BOOT_MODE:
                    result = isAutoBootModeSupported();
                    break;

                case DISABLE_MOCK_LOCATION:
                    result = isDisableMockLocationSupported();
                    break;

                case DISABLE_CLIPBOARD:
                    result = isDisableClipboardSupported();
                    break;

                case SINGLE_SIGN_ON:
                    result = isSingleSignOnSupported();
                    break;

                case LOCK_WALLPAPER:
                    result = isLockWallpaperSupported();
                    break;

                case RESTRICT_OUTGOING_CALL:
                    result = isRestrictOutgoingCallSupported();
                    break;

                case CONTACTS_EDIT_WHITELIST:
                    result = isContactsEditWhitelistSupported();
                    break;

                case UNCONTROLLED_ROOTING_STATUS:
                    result = isUncontrolledRootingStatusSupported();
                    break;

                case CONTROL_APN:
                    result = isControlAPNSupported();
                    break;

                case SINGLE_SIGN_ON_CONFIG:
                    result = isSingleSignOnConfigSupported();
                    break;

                case LOCATION_SETTING_FIXED_ON:
                    result = isLocationSettingFixedOnSupported();
                    break;

                case DISABLE_SCREEN_SLEEP:
                    result = isDisableScreenSleepSupported();
                    break;

                case LOCK_TOP_ACTIVITY:
                    result = isLockTopActivitySupported();
                    break;

                case DISABLE_SYSTEM_UI:
                    result = isDisableSystemUISupported();
                    break;

                case DEVICE_CONTROL:
                    result = isDeviceControlSupported();
                    break;

                case RESTRICT_CHANGE_HOME_APP:
                    result = isHomeAppChangeRestrictedSupported();
                    break;

                case DISABLE_VOLUME_BUTTONS:
                    result = isDisableVolumeButtonsSupported();
                    break;

                case ALLOWED_WIFI_SSID:
                    result = isAllowedWifiSsidSupported();
                    break;

                // A Feature constant added without a matching case lands here. It is logged and
                // then cached as unsupported.
                default:
                    Log.e(TAG, "Unhandled feature: " + feature);
                    break;
            }

            // Negative results are cached too, including those from the default branch. A feature
            // reported false stays false for the lifetime of this class.
            mSupportedFeatures.put(feature, result);
        }

        return result;
    }

    private static boolean methodExists(String objectName,
            String method, Class[] parameterTypes) {
        boolean result = false;
        // A missing class gives null here, and the method reports false without attempting a
        // lookup.
        Class classObject = getClass(objectName);

        if (classObject != null) {
            // NoSuchMethodException and SecurityException are both caught and end up as false.
            try {
                // getMethod finds only public methods, inherited ones included. It needs every
                // parameter type to match exactly, so an overload taking a supertype or subtype of
                // a listed class does not count.
                classObject.getMethod(method, parameterTypes);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static Class getClass(String className) {
        Class result = null;

        try {
            // Class.forName runs the class's static initialisation as a side effect of probing.
            // Only ClassNotFoundException is caught here, so linkage or initialisation errors
            // propagate out of isFeatureSupported.
            result = Class.forName(className);
        } catch (ClassNotFoundException e) {
        }

        return result;
    }

    /**
     * Method to check if ADD_REMOVE_VPN_CONFIGURATION feature is supported in this version
     * of Common SDK.
     */
    private static boolean isAddRemoveVPNSupported() {
        // Only the remove method is probed. Its presence stands for both adding and removing VPN
        // configurations.
        return methodExists(CONFIGURATION_CLASS, "removeVpnConfiguration",
                new Class[] {ComponentName.class, String.class});
    }

    /**
     * Method to check if LIST_VPN_CONFIGURATION_NAMES feature is supported in this version
     * of Common SDK.
     */
    private static boolean isListVPNSupported() {
        // The empty parameter array means only a no-argument getVpnConfigurationNames matches.
        return methodExists(CONFIGURATION_CLASS, "getVpnConfigurationNames",
                new Class[] {});
    }

    /**
     * Method to check if ADD_EAS_ACCOUNT feature is supported in this version
     * of Common SDK.
     */
    private static boolean isEasAccountSupported() {
        // Exact 14-parameter signature: ComponentName, six Strings, int, String, boolean, String,
        // then three booleans. Any change in count, order or type makes this probe report false.
        return methodExists(CONFIGURATION_CLASS, "addEasAccount",
                new Class[] {
                    ComponentName.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    int.class,
                    String.class,
                    boolean.class,
                    String.class,
                    boolean.class,
                    boolean.class,
                    boolean.class
            });
    }

    /**
     * Method to check if ADD_EAS_ACCOUNT_WITH_CLIENT_CERT feature is supported in this
     * version of Common SDK.
     */
    private static boolean isEasAccountWithClientCertSupported() {
        // Differs from the ADD_EAS_ACCOUNT signature by one extra String at index 11, giving 15
        // parameters instead of 14. Each overload is probed on its own, so one feature may be
        // reported without the other.
        return methodExists(CONFIGURATION_CLASS, "addEasAccount",
                new Class[] {
                    ComponentName.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    int.class,
                    String.class,
                    boolean.class,
                    String.class,
                    String.class,
                    boolean.class,
                    boolean.class,
                    boolean.class
            });
    }

    /**
     * Method to check if ADD_REMOVE_EMAIL_ACCOUNT feature is supported in this
     * version of SDK.
     */
    private static boolean isEmailAccountSupported() {
        // Only removeEmailAccount is probed, and it stands for adding as well as removing.
        return methodExists(CONFIGURATION_CLASS, "removeEmailAccount",
                new Class[] {ComponentName.class, String.class});
    }

    /**
     * Method to check if INSTALL_CERTIFICATES feature is supported in this
     * version of SDK.
     */
    private static boolean isInstallCertificatesSupported() {
        // Three-parameter overload only. The five-parameter installCertFromDer is examined
        // separately for INSTALL_CERTIFICATES_SILENTLY.
        return methodExists(CONFIGURATION_CLASS, "installCertFromDer",
                new Class[] {
                        ComponentName.class,
                        byte[].class,
                        int.class
        });
    }

    /**
     * Method to check if INSTALL_CERTIFICATES_SILENTLY feature is supported in
     * this version of Common SDK.
     */
    private static boolean isInstallCertificatesSilentlySupported() {
        boolean result = false;
        Class classObject;

        try {
            classObject = Class.forName(CONFIGURATION_CLASS);
        } catch (ClassNotFoundException e) {
            // A missing Configuration class means the feature is unsupported.
            return result;
        }

        Class[] exceptedParameters = new Class[]
                {ComponentName.class, byte[].class, int.class, boolean.class, CertPath.class};
        // getMethods lists public methods only, including inherited ones, so a non-public
        // installCertFromDer is never considered.
        Method[] methods = classObject.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("installCertFromDer")) {
                Class[] parameters = methods[i].getParameterTypes();
                // Overloads with a different parameter count are skipped, not rejected. This
                // includes the three-parameter one probed for INSTALL_CERTIFICATES.
                if (parameters.length == exceptedParameters.length) {
                    for (int j = 0; j < exceptedParameters.length; j++) {
                        // Types are compared by the text of Class.toString(), such as "class
                        // android.net.Uri" or "boolean". A type with the same name loaded by
                        // another class loader still counts as a match.
                        if (!parameters[j].toString()
                                .equals(exceptedParameters[j].toString())) {
                            // The first five-parameter installCertFromDer found decides the
                            // outcome. A mismatch there returns false without looking at any other
                            // overload of the same length.
                            return result;
                        }
                    }
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Method to check if INSTALL_UNINSTALL_APPLICATION feature is supported in this version of
     * Common SDK.
     */
    private static boolean isInstallPackageSupported() {
        boolean result = false;
        Class configClass;

        try {
            configClass = Class.forName(CONFIGURATION_CLASS);
        } catch (ClassNotFoundException ce) {
            return false;
        }

        // Public methods only, inherited ones included.
        Method[] methods = configClass.getMethods();

        // Look for an installPackage overload starting with the expected parameters
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("installPackage")) {
                Class[] parameters = methods[i].getParameterTypes();
                // Matches any installPackage overload whose first three parameters are
                // ComponentName, boolean and Uri, whatever follows them. The five-parameter
                // overload with InstallObserver and CertPath checked for
                // INSTALL_UNINSTALL_APP_WITH_CERT_PATH also makes this feature report true.
                if (parameters[0].toString().equals(ComponentName.class.toString())
                        && parameters[1].toString().equals(boolean.class.toString())
                        && parameters[2].toString().equals(Uri.class.toString())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Method to check if INSTALL_UNINSTALL_APP_WITH_CERT_PATH feature is supported in this version
     * of Common SDK.
     */
    private static boolean isInstallPackageWithCertPathSupported() {
        boolean result = false;
        Class configClass;

        try {
            configClass = Class.forName(CONFIGURATION_CLASS);
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Public methods only, inherited ones included.
        Method[] methods = configClass.getMethods();

        // Look for the installPackage overload taking an observer and a certificate path
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("installPackage")) {
                Class[] parameters = methods[i].getParameterTypes();
                // The length test comes first, so the reads of indexes 3 and 4 stay in range. Only
                // an overload with exactly five parameters qualifies.
                if (parameters.length == 5
                        && parameters[0].toString().equals(ComponentName.class.toString())
                        && parameters[1].toString().equals(boolean.class.toString())
                        && parameters[2].toString().equals(Uri.class.toString())
                        && parameters[3].toString().equals(InstallObserver.class.toString())
                        && parameters[4].toString().equals(CertPath.class.toString())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Method to check if LIST_REMOVE_CERTIFICATES feature is supported in this
     * version of Common SDK.
     */
    private static boolean isListRemoveCertificatesSupported() {
        // listCertificates(int, int) stands for both listing and removal. No removal method is
        // probed, and this signature takes no ComponentName.
        return methodExists(CONFIGURATION_CLASS, "listCertificates", new Class[] {int.class, int.class });
    }

    /**
     * Method to check if DISABLE_WIFI feature is supported in this
     * version of Common SDK.
     */
    private static boolean isDisableWifiSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isWifiDisabled", new Class[] {
                ComponentName.class
        });
    }

    /**
     * Method to check if MOUNTING_EXTERNAL_STORAGE feature is supported in this
     * version of Common SDK.
     */
    private static boolean isDisableExternalStorageSupported() {
        // MOUNTING_EXTERNAL_STORAGE is detected through the query getter, not through a setter.
        return methodExists(DEVICE_POLICIES_CLASS, "isMountingExternalStorageDisabled",
                new Class[] {ComponentName.class});
    }


    /**
     * Method to check if BLUETOOTH_PERMISSIONS feature is supported in this
     * version of Common SDK.
     */
    private static boolean isBluetoothPermissionSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getBluetoothPermission", new Class[] { ComponentName.class });
    }

    /**
     * Method to check if DISABLE_TETHERING feature is supported in this
     * version of Common SDK.
     */
    private static boolean isDisableTetheringSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isTetheringDisabled", new Class[] {
                ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_LOCAL_DESKTOP_SYNC feature is supported in this
     * version of Common SDK.
     */
    private static boolean isDisableDesktopSyncSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLocalDesktopSyncDisabled", new Class[] {
                ComponentName.class
        });
    }

    /**
     * Method to check if RESTRICT_SIMPLE_PASSWORD feature is supported in this version
     * of Common SDK.
     */
    private static boolean isRestrictSimplePasswordSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isSimplePasswordRestricted", new Class[] {
                ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_BROWSER feature is supported in this version
     * of Common SDK.
     */
    private static boolean isDisableBrowserSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isBrowserDisabled", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_APPLICATION feature is supported in this version
     * of Common SDK.
     */
    private static boolean isDisableApplicationSupported() {
        // Takes a ComponentName and a String, one parameter more than the other disable probes.
        return methodExists(DEVICE_POLICIES_CLASS, "isApplicationDisabled", new Class[] {
                ComponentName.class, String.class
        });
    }

    /**
     * Method to check if RELEASE_POLICIES feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isReleasePoliciesSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "releasePolicies", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if BLACK_AND_WHITE_LIST feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isBlackAndWhiteListSupported() {
        // Only the add method is probed, standing for adding to and removing from both lists.
        return methodExists(DEVICE_POLICIES_CLASS, "addApplicationsToList",
                new Class[] {ComponentName.class, String[].class, int.class});
    }

    /**
     * Method to check if DISABLE_INFRARED feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableInfraredSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isInfraredDisabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_DATA_ROAMING feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableDataRoamingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isDataRoamingDisabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_DATA_ROAMING_PER_SIM feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableDataRoamingPerSimSupported() {
        // Requires both the data roaming getter and the per-SIM ICC ID setter; && skips the second
        // probe when the first fails. Both helpers are called directly, so this neither reads nor
        // fills the cache entries for DISABLE_DATA_ROAMING and LIMIT_ROAMING_PER_SIM.
        return isDisableDataRoamingSupported() && isRoamingLimitPerSimSupported();
    }

    /**
     * Method to check if DISABLE_NON_MARKET_APPS feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableNonMarketAppsSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isNonMarketAppsDisabled", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_ROAMING_AUTO_SYNC feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableAutoSyncWhenRoamingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAutoSyncWhenRoamingDisabled",
                new Class[] {ComponentName.class });
    }

    /**
     * Method to check if DISABLE_USB_DEBUGGING feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableUsbDebuggingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isUsbDebuggingDisabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_LOCATION feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableLocationSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLocationDisabled",
                new Class[] {ComponentName.class });
    }

    /**
     * Method to check if DISABLE_SCREENSHOT feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableScreenshotSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isScreenshotDisabled", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_USB_MASS_STORAGE feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableUsbMassStorageSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isUsbMassStorageDisabled", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_TEXT_MESSAGING feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableTextMessagingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isTextMessagingDisabled", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if LIMIT_ROAMING_DATA feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDataRoamingLimitSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isRoamingDataLimitEnabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if LIMIT_ROAMING_PHONE_CALL feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isPhoneRoamingLimitSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isRoamingCallLimitSet", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if LIMIT_ROAMING_PER_SIM feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isRoamingLimitPerSimSupported() {
        // Probes a setter that takes a ComponentName and a String ICC ID, not a ComponentName-only
        // getter like most probes here.
        return methodExists(DEVICE_POLICIES_CLASS, "setRoamingLimitSimIccId", new Class[] {
            ComponentName.class, String.class
        });
    }

    /**
     * Method to check if DISABLE_POP_IMAP_EMAIL feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisablePopImapEmailSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isPopImapEmailDisabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_CONSUMER_EMAIL feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isConsumerEmailSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isConsumerEmailDisabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_DEACTIVATION feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableDeactivationSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isDeactivationDisabled", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if PACKET_FILTER feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isPacketFilteringSupported() {
        // The remove-all method stands for the whole packet filtering feature.
        return methodExists(DEVICE_POLICIES_CLASS, "removeAllPacketFilterRulesFromList",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_ADDING_GUEST_USER feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableAddUserSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAddUserDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_SAFE_MODE feature is supported in this version of the Common SDK.
     */
    private static boolean isDisableSafeModeSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isSafeModeDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_MOBILE_DATA feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableMobileDataSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isMobileDataDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_AUDIO_RECORDING feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableAudioRecordingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAudioRecordingDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_SETTINGS feature is supported in this version of the Common SDK.
     */
    private static boolean isDisableSettingsSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isSettingsDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check whether DISABLE_VOICE_ROAMING feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableVoiceRoamingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isVoiceRoamingDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_AUTO_SYNC_DATA feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableAutoSyncDataSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAutoSyncDataDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_NFC feature is supported in this version of the Common SDK.
     */
    private static boolean isDisableNfcSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isNfcDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if OTP_LOCK feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isOtpLockSupported() {
        // The unlock method on the DeviceSecurity class stands for the whole OTP lock feature.
        return methodExists(DEVICE_SECURITY_CLASS, "unlockDeviceOtp", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if MOBILE_DATA_USAGE feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isMobileDataUsageSupported() {
        // Probed on the Inventory class with two long parameters and no ComponentName.
        return methodExists(INVENTORY_CLASS, "getMobileDataUsage", new Class[]{
            long.class, long.class
        });
    }

    /**
     * Method to check if ROOTING_STATUS feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isRootingStatusSupported() {
        return methodExists(INVENTORY_CLASS, "getRootingStatus", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if EAS_DEVICE_ID feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isEasDeviceIdSupported() {
        // Only a no-argument getEasDeviceId matches.
        return methodExists(INVENTORY_CLASS, "getEasDeviceId", new Class[]{});
    }

    /**
     * Method to check if ATTESTATION_DATA feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isAttestationDataSupported() {
        // Takes a ComponentName and a byte array; an overload without the byte array would not
        // match.
        return methodExists(INVENTORY_CLASS, "getAttestData", new Class[]{
            ComponentName.class, byte[].class
        });
    }

    /**
     * Method to check if ENCRYPTED_SDCARD feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isSdCardEncryptionSupported() {
        // Probed on the SecureStorage class rather than DevicePolicies.
        return methodExists(SECURE_STORAGE_CLASS, "getSdcardEncryption", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if WIPE_DATA feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isWipeSdCardSupported() {
        // Probed on the SecureStorage class rather than DevicePolicies.
        return methodExists(SECURE_STORAGE_CLASS, "wipeExternalSdCard", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_FACTORY_RESET feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableFactoryResetSupported() {
        // A no-argument getter, unlike most policy probes, which take a ComponentName.
        return methodExists(DEVICE_POLICIES_CLASS, "getFactoryResetDisabled",
                new Class[] {});
    }

    /**
     * Method to check if DISABLE_REBOOT_SHUTDOWN feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableRebootShutdownSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isRebootAndShutdownDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_OSV feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableOsvSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLoaderModeOsvExecutionDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if AUTO_BOOT_MODE feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isAutoBootModeSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAutoBootModeEnabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_MOCK_LOCATION feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableMockLocationSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isMockLocationDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if DISABLE_CLIPBOARD feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableClipboardSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isClipboardDisabled",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if SINGLE_SIGN_ON feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isSingleSignOnSupported() {
        // Probes the kerberos session class, not the settings class used for
        // SINGLE_SIGN_ON_CONFIG.
        return methodExists(SINGLE_SIGN_ON_CLASS, "startSession",
                new Class[] {String.class});
    }

    /**
     * Method to check if LOCK_WALLPAPER feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isLockWallpaperSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isWallpaperChangeRestricted",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if RESTRICT_OUTGOING_CALL feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isRestrictOutgoingCallSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isOutgoingCallRestricted",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if CONTACTS_EDIT_WHITELIST feature is supported in this version
     * of the Common SDK.
     */
    private static boolean isContactsEditWhitelistSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getContactsEditingRestrictionWhitelist",
                new Class[] {ComponentName.class});
    }

    /**
     * Method to check if UNCONTROLLED_ROOTING_STATUS is supported in this version of the
     * Common SDK.
     */
    private static boolean isUncontrolledRootingStatusSupported() {
        return methodExists(INVENTORY_CLASS, "getUncontrolledRootingStatus", new Class[] {
            ComponentName.class
        });
    }

    /**
     * Method to check if CONTROL_APN is supported in this version of the
     * Common SDK.
     * @return whether support is present.
     */
    private static boolean isControlAPNSupported() {
        // getApnList with no arguments stands for adding and modifying APNs.
        return methodExists(CONFIGURATION_CLASS, "getApnList", new Class[] {});
    }

    /**
     * Method to check if SINGLE_SIGN_ON_CONFIG is supported in this version of the
     * Common SDK.
     * @return whether support is present.
     */
    private static boolean isSingleSignOnConfigSupported() {
        boolean result = false;
        try {
            // Presence of the settings class alone counts as support, and no method on it is
            // checked. Loading it also runs its static initialisation.
            Class.forName(SINGLE_SIGN_ON_SETTINGS_CLASS);
            result = true;
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Method to check if LOCATION_SETTING_FIXED_ON feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isLocationSettingFixedOnSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLocationSettingFixedOn",
                new Class[] {ComponentName.class });
    }

    /**
     * Method to check if DISABLE_SCREEN_SLEEP feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableScreenSleepSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isScreenSleepDisabled",
                new Class[] {ComponentName.class });
    }

    /**
     * Method to check if LOCK_TOP_ACTIVITY feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isLockTopActivitySupported() {
        // The probe uses a get-prefixed status method, so a rename to an is-prefixed form would
        // report false.
        return methodExists(DEVICE_POLICIES_CLASS, "getLockTopActivityStatus",
                new Class[] {ComponentName.class });
    }

    /**
     * Method to check if DISABLE_SYSTEM_UI feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableSystemUISupported() {
        // The probe uses a get-prefixed method, so a rename to an is-prefixed form would report
        // false.
        return methodExists(DEVICE_POLICIES_CLASS, "getSystemUIDisabled",
                new Class[] {ComponentName.class });
    }

    /**
     * Method to check if DEVICE_CONTROL feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDeviceControlSupported() {
        // Only class presence is checked, through getClass returning null when the class cannot be
        // found.
        return getClass(DEVICE_CONTROL_CLASS) != null;
    }

    /**
     * Method to check if RESTRICT_CHANGE_HOME_APP feature is supported in this version
     * of the Common SDK.
     */
    private static boolean isHomeAppChangeRestrictedSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isHomeAppChangeRestricted", new Class[]{
            ComponentName.class
        });
    }

    /**
     * Method to check if DISABLE_VOLUME_BUTTONS feature is supported in this version of the
     * Common SDK.
     */
    private static boolean isDisableVolumeButtonsSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isVolumeButtonDisabled",
                new Class[]{ComponentName.class});
    }

    /**
     * Method to check if ALLOWED_WIFI_SSID is supported in this version of the
     * Common SDK.
     * @return whether support is present.
     */
    private static boolean isAllowedWifiSsidSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getAllowedWifiSsid",
                new Class[] {ComponentName.class });
    }
}
