/*
 * Extends RestrictionPolicy with extra keys and applies the combined restriction set through the
 * helper that SonyDeviceAdminCreator returns. parsePolicy lets the base class parse first, then
 * overwrites each field whose key appears in the map. enforce gets the DeviceAdmin, runs the base
 * enforcement, then for most restrictions reads the helper's current state and writes only when it
 * differs from the policy. Some restrictions apply only when this app is not the device owner, and
 * optional ones are gated on EnterpriseSupport, logging a warning when unsupported. The enforced
 * flag is set only after every step completes without an exception, so a failed run is repeated in
 * full on the next enforce call.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.util.Log;

import com.velnenor.enterprise.support.EnterpriseSupport;

import java.util.HashMap;

import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.Sony.SonyDeviceAdminCreator;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.util.Util;

class RestrictionPolicyXPS extends RestrictionPolicy {

	RestrictionPolicyXPS(IPolicyManager parent, HashMap<String, String> parsedPolicies) {
		super(parent, parsedPolicies);
	}

	@Override
	protected void parsePolicy(HashMap<String, String> parsedPolicies) {
		// Base parsing runs first so each key below overrides the value it set; a key missing from
		// the map keeps the base value.
		super.parsePolicy(parsedPolicies);
		String val = null;
		if ((val = parsedPolicies.get("allowwifi")) != null) {
			// Every branch assigns only when its key is present, and passes true as the second
			// argument to booleanFromString.
			allowWifi = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allownfc")) != null) {
			allowNfc = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowbluetooth")) != null) {
			allowBluetooth = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowbrowser")) != null) {
			allowBrowser = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowcellulardata")) != null) {
			allowCellularData = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowsync")) != null) {
			allowSync = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowsyncwhileroaming")) != null) {
			allowSyncWhileRoaming = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowdatawhileroaming")) != null) {
			allowDataWhileRoaming = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowmediaplayermount")) != null) {
			allowMediaPlayerMount = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowclipboard")) != null) {
			allowClipboard = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowsettingschange")) != null) {
			allowSettingsChange = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowautoboot")) != null) {
			allowAutoBoot = Util.booleanFromString(val, true);
		}
		// Enhanced Kiosk Mode
		if ((val = parsedPolicies.get("allowscreensleep")) != null) {
			allowScreenSleep = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowwallpaperchange")) != null) {
			allowWallpaperChange = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowhomeapplicationchange")) != null) {
			allowHomeApplicationChange = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowrebootandshutdown")) != null) {
			allowRebootAndShutdown = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowkioskmodexps")) != null) {
			allowKioskModexps = Util.booleanFromString(val, true);
		}
		// Enterprise
		if ((val = parsedPolicies.get("allowpopimapemail")) != null) {
			allowPopImapEmail = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowconsumeremail")) != null) {
			allowConsumerEmail = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowinfrared")) != null) {
			allowInfrared = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowvoiceroaming")) != null) {
			allowVoiceRoaming = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowadmindeactivation")) != null) {
			allowAdminDeactivation = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowmocklocation")) != null) {
			allowMockLocation = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("allowloadermodeosvexecution")) != null) {
			allowLoaderModeOsvExecution = Util.booleanFromString(val, true);
		}
		if ((val = parsedPolicies.get("wipememcard")) != null) {
			// wipeMemCard is an action flag rather than a restriction: enforce wipes the external
			// card whenever it is true.
			wipeMemCard = Util.booleanFromString(val, true);
		}
	}

	@Override
	public boolean enforce() {
		boolean retval = false;
		DeviceAdmin dm = getDeviceAdminInstance();
		// Without a DeviceAdmin the policy is marked not enforced and false is returned without
		// any helper calls.
		if (dm == null) {
			setEnforced(false);
			retval = isEnforced();
		} else {
			// An already enforced policy makes no device calls and just reports true.
			if (!this.isEnforced()) {
				try {
					// Base enforcement runs first; its return value is ignored, and only an
					// exception from it stops the steps below.
					super.enforce();

					SonyDeviceAdminCreator sda = SonyDeviceAdminCreator.newInstance(policyManager.getContext());
					// Restrictions inside this block are applied only when this app is not the
					// device owner; those after the block run in both cases.
					if (!dm.isRevivalDeviceOwner()) {
						// Pattern used throughout: an allow flag equals the 'disabled' state only
						// when device and policy disagree, e.g. allowTethering true while
						// tethering is disabled, so the setter runs with !allow only on a mismatch
						// and matching settings are not rewritten.
						if (allowTethering == sda.isTetheringDisabled()) {
							sda.setTetheringDisabled(!allowTethering);
						}
						if (allowNonStoreAppInstall == sda.isNonMarketAppsDisabled()) {
							sda.setNonMarketAppsDisabled(!allowNonStoreAppInstall);
						}

						// enforce enterprise policies
						if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_VOLUME_BUTTONS)) {
							if (allowAdjustVolume == sda.isVolumeButtonDisabled()) {
								sda.setVolumeButtonsDisabled(!allowAdjustVolume);
							}
						} else {
							engine.writeToRevivalLog(Log.WARN, "DISABLE_VOLUME_BUTTONS not available on this device", getClass().getSimpleName());
						}

						if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_FACTORY_RESET)) {
							// Written on every run without reading the current value: 0 when
							// factory reset is allowed, 2 otherwise.
							sda.setFactoryResetDisabled(allowFactoryReset ? 0 : 2);
						} else {
							engine.writeToRevivalLog(Log.WARN, "DISABLE_FACTORY_RESET not available on this device", getClass().getSimpleName());
						}

						if (allowSms == sda.isTextMessagingDisabled()) {
							sda.setTextMessagingDisabled(!allowSms);
						}
						if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.RESTRICT_OUTGOING_CALL)) {
							if (allowOutgoingCall == sda.isOutgoingCallRestricted()) {
								sda.setOutgoingCallRestricted(!allowOutgoingCall);
							}
						} else {
							engine.writeToRevivalLog(Log.WARN, "RESTRICT_OUTGOING_CALL not available on this device", getClass().getSimpleName());
						}
						if (allowLocation == sda.isLocationDisabled()) {
							sda.setLocationDisabled(!allowLocation);
						}
						if (allowDebugging == sda.isUsbDebuggingDisabled()) {
							sda.setUsbDebuggingDisabled(!allowDebugging);
						}
						if (allowScreenCapture == sda.isScreenshotDisabled()) {
							sda.setScreenshotDisabled(!allowScreenCapture);
						}

						// The setter also gets a certificate that Util loads by the given file
						// name; unlike the other gated items, an unsupported feature here is
						// skipped without a log entry.
						if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_SAFE_MODE)) {
							if (allowSafeBoot == sda.isSafeModeDisabled()) {
								sda.setSafeModeDisabled(!allowSafeBoot,
										Util.getSonySignedCertificate(policyManager.getContext(), "install_app_silently.cer"));
							}
						}
						if (allowMicrophone == sda.isAudioRecordingDisabled()) {
							sda.setAudioRecordingDisabled(!allowMicrophone);
						}
					}
					// From here on, settings are applied whether or not this app is the device
					// owner.
					if (allowMediaPlayerMount == sda.isUsbMassStorageDisabled()) {
						sda.setUsbMassStorageDisabled(!allowMediaPlayerMount);
					}
					if (allowBrowser == sda.isBrowserDisabled()) {
						sda.setBrowserDisabled(!allowBrowser);
					}
					if (allowNfc == sda.isNfcDisabled()) {
						sda.setNfcDisabled(!allowNfc);
					}
					// Set on every run with no prior read: 0 when Bluetooth is allowed, 2
					// otherwise.
					sda.setBluetoothPermission(allowBluetooth ? 0 : 2);
					if (allowCellularData == sda.isMobileDataDisabled()) {
						sda.setMobileDataDisabled(!allowCellularData);
					}
					if (allowSync == sda.isAutoSyncDataDisabled()) {
						sda.setAutoSyncDataDisabled(!allowSync);
					}
					if (allowSyncWhileRoaming == sda.isAutoSyncWhenRoamingDisabled()) {
						sda.setAutoSyncWhenRoamingDisabled(!allowSyncWhileRoaming);
					}
					if (allowDataWhileRoaming == sda.isDataRoamingDisabled()) {
						sda.setDataRoamingDisabled(!allowDataWhileRoaming);
					}
					if (allowMemCard == sda.isMountingExternalStorageDisabled()) {
						sda.setMountingExternalStorageDisabled(!allowMemCard);
					}
					if (allowClipboard == sda.isClipboardDisabled()) {
						sda.setClipboardDisabled(!allowClipboard);
					}
					if (allowSettingsChange == sda.isSettingsDisabled()) {
						sda.setSettingsDisabled(!allowSettingsChange);
					}
					if (allowAddUser == sda.isAddUserDisabled()) {
						sda.setAddUserDisabled(!allowAddUser);
					}
					// This getter reports 'enabled', so the test is inverted to != and
					// allowAutoBoot is passed unchanged rather than negated.
					if (allowAutoBoot != sda.isAutoBootModeEnabled()) {
						sda.setAutoBootMode(allowAutoBoot);
					}
					// Enhanced Kiosk Mode functions

					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_SCREEN_SLEEP)) {
						if (allowScreenSleep == sda.isScreenSleepDisabled()) {
							sda.setScreenSleepDisabled(!allowScreenSleep);
						}
					} else {
						engine.writeToRevivalLog(Log.WARN, "DISABLE_SCREEN_SLEEP not available on this device", getClass().getSimpleName());
					}
					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.LOCK_WALLPAPER)) {
						if (allowWallpaperChange == sda.isWallpaperChangeRestricted()) {
							sda.lockWallpaper(!allowWallpaperChange);
						}
					} else {
						engine.writeToRevivalLog(Log.WARN, "LOCK_WALLPAPER not available on this device", getClass().getSimpleName());
					}
					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.RESTRICT_CHANGE_HOME_APP)) {
						if (allowHomeApplicationChange == sda.isHomeAppChangeRestricted()) {
							sda.restrictChangeHomeApp(!allowHomeApplicationChange);
						}
					} else {
						engine.writeToRevivalLog(Log.WARN, "RESTRICT_CHANGE_HOME_APP not available on this device", getClass().getSimpleName());
					}
					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_REBOOT_SHUTDOWN)) {
						if (allowRebootAndShutdown == sda.isRebootAndShutdownDisabled()) {
							sda.setRebootAndShutdownDisabled(!allowRebootAndShutdown);
						}
					} else {
						engine.writeToRevivalLog(Log.WARN, "DISABLE_REBOOT_SHUTDOWN not available on this device", getClass().getSimpleName());
					}
					// When supported this call is made on every run: null when kiosk mode is
					// allowed, otherwise this app's package name.
					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.LOCK_TOP_ACTIVITY)) {
						// kiosk mode restricted!
						sda.lockTopActivity(allowKioskModexps ? null : policyManager.getContext().getPackageName());
					} else {
						engine.writeToRevivalLog(Log.WARN, "LOCK_TOP_ACTIVITY not available on this device", getClass().getSimpleName());
					}
					// Enterprise features
					if (allowPopImapEmail == sda.isPopImapEmailDisabled()) {
						sda.setPopImapEmailDisabled(!allowPopImapEmail);
					}
					if (allowConsumerEmail == sda.isConsumerEmailDisabled()) {
						sda.setConsumerEmailDisabled(!allowConsumerEmail);
					}
					if (allowInfrared == sda.isInfraredDisabled()) {
						sda.setInfraredDisabled(!allowInfrared);
					}
					if (allowVoiceRoaming == sda.isVoiceRoamingDisabled()) {
						sda.setVoiceRoamingDisabled(!allowVoiceRoaming);
					}
					if (allowAdminDeactivation == sda.isDeactivationDisabled()) {
						sda.setDeactivationDisabled(!allowAdminDeactivation);
					}
					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_MOCK_LOCATION)) {
						if (allowMockLocation == sda.isMockLocationDisabled()) {
							sda.setMockLocationDisabled(!allowMockLocation);
						}
					} else {
						engine.writeToRevivalLog(Log.WARN, "DISABLE_MOCK_LOCATION not available on this device", getClass().getSimpleName());
					}
					if (EnterpriseSupport.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_OSV)) {
						if (allowLoaderModeOsvExecution == sda.isLoaderModeOsvExecutionDisabled()) {
							sda.setLoaderModeOsvExecutionDisabled(!allowLoaderModeOsvExecution);
						}
					} else {
						engine.writeToRevivalLog(Log.WARN, "DISABLE_OSV_EXECUTION not available on this device", getClass().getSimpleName());
					}
					if (allowWifi == sda.isWifiDisabled()) {
						sda.setWifiDisabled(!allowWifi);
					}
					// The wipe has its own try, so a failure is only logged and the policy is
					// still marked enforced.
					try {
						if (wipeMemCard) {
							sda.wipeExternalSdCard();
						}
					} catch (Exception e) {
						engine.writeToRevivalLog(Log.WARN, e.getMessage(), getClass().getSimpleName());
					}
					// Reached only if no step threw; settings applied before a failure stay
					// applied.
					this.setEnforced(true);
				} catch (Exception e) {
					// Any exception leaves the policy not enforced, so the next enforce call
					// repeats the whole sequence; logging is skipped when engine is null.
					if (engine != null) {
						engine.writeToRevivalLog(Log.WARN, e.getMessage(), getClass().getSimpleName());
					}
				}
			}
			retval = isEnforced();
		}
		return retval;
	}
}
