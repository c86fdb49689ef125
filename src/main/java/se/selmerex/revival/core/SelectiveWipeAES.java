/*
 * Reverses enterprise management on a device through the "enterprise_policy" service. wipe runs
 * the base wipe and resets license activation, then tests bits of option to choose which groups to
 * undo: applications, restrictions, VPN and APN accounts, and certificates. The items to remove
 * come from getUninstallInfo, keyed by an action name such as "install", "configurevpn",
 * "configureapn" or "installcertificate". Most removal steps catch their own exceptions and log a
 * warning through engine, so a failure in one group does not stop the groups after it. finalize
 * runs the base finalize and then unenrolls the device if it is still enrolled.
 */
package se.selmerex.revival.core;

import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.VpnPolicy;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import se.selmerex.revival.RevivalException;
import se.selmerex.revival.enroll.umc.UMCManager;
import se.selmerex.revival.license.SamsungLicenseManager;
import se.selmerex.revival.plugin.deployment.certificate.CertificateAccessor;
import se.selmerex.util.SamsungKnox;

/**
 * This class represents the selective wiper for AES
 * 
 */
class SelectiveWipeAES extends SelectiveWipe {

	protected SelectiveWipeAES(Context context) {
		super(context);
	}

	/**
	 * This method wipes out selected things from the device
	 */
	@Override
	public void wipe(int option) {
		super.wipe(option);
		
		SamsungLicenseManager.resetActivation();

		// A null service leaves every option bit unhandled, so only the base wipe and the license
		// reset will have happened.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");

		if (edm != null) {
			ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();

			// Each bit is tested on its own, so one call can combine groups; for example,
			// WIPE_OPTION_APPS | WIPE_OPTION_ACCOUNTS runs both blocks. Managed apps are
			// uninstalled first, then the packages listed under "install". A package that appears
			// in both lists gets a second attempt, and any failure there is only logged.
			if ((option & WIPE_OPTION_APPS) > 0) {
				/*
				 * remove applications
				 */
				wipeOutApplications(applicationPolicy, getManagedApplications(applicationPolicy));
				
				/*
				 * remove all APK marked for uninstallation
				 */
				wipeOutApplications(applicationPolicy, getUninstallInfo("install"));
			}

			if ((option & WIPE_OPTION_RESTRICTION) > 0) {
				
				/*
				 * lift device restrictions and re-enable settings
				 */
				wipeOutRestrictions(edm, applicationPolicy);
			}
			
			if ((option & WIPE_OPTION_ACCOUNTS) > 0) {
				
				/*
				 * remove VPN profiles
				 */
				wipeOutVpnAccounts(edm);
				
				/*
				 * remove APN Accounts
				 */
				wipeOutApnAccounts(edm);
			}
			
			// Certificates are tied to the WIPE_OPTION_ALL test rather than the accounts bit.
			if((option & WIPE_OPTION_ALL) > 0) {
				/*
				 * remove certificate profiles
				 */
				wipeOutCertificate();
			}
			
		}
	}

	/**
	 * This method removes certificate profile from the enterprise device
	 */
	private void wipeOutCertificate() {
		
		try {
			// One try wraps the whole loop, so a null list, or a delete that throws, ends the pass
			// and leaves the remaining certificates in place.
			List<String> certificateList = getUninstallInfo("installcertificate");

			CertificateAccessor certificateAccessor = CertificateAccessor.newInstance(context);

			for (String certificate : certificateList) {
				certificateAccessor.deleteCertificate(certificate);
			}

		} catch (Exception e) {
			engine.writeToRevivalLog(Log.WARN, e.getMessage(), getClass()
					.getSimpleName());
		}
	}

	/**
	 * This method removes APN profile from the enterprise device
	 * 
	 * @param edm
	 *            EnterpriseDevice Manager instance
	 */
	private void wipeOutApnAccounts(EnterpriseDeviceManager edm) {
		try {
			/*
			 * get apn policy
			 */
			ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();

			/*
			 * get apn uninstall info and remove it
			 */
			List<String> apnIdList = getUninstallInfo("configureapn");

			// Stored ids are decimal text; "12" becomes 12L. A non-numeric entry throws
			// NumberFormatException, which skips every later APN.
			for (String apnId : apnIdList) {
				long id = Long.parseLong(apnId);
				apnSettingsPolicy.deleteApn(id);
			}

		} catch (Exception e) {
			engine.writeToRevivalLog(Log.WARN, e.getMessage(), getClass()
					.getSimpleName());
		}
	}

	/**
	 * This method removes VPN profile from the enterprise device
	 * 
	 * @param edm
	 *            EnterpriseDevice Manager instance
	 */
	private void wipeOutVpnAccounts(EnterpriseDeviceManager edm) {
		try {
			/*
			 * get vpn uninstall info and remove it
			 */
			List<String> vpnList = getUninstallInfo("configurevpn");

			VpnPolicy vpnPolicy = edm.getVpnPolicy();
			// Only recorded names that match a profile on the device are deleted. A null array
			// makes the loop throw into the catch.
			String[] vpnProflesList = vpnPolicy.getVpnList();

			for (String vpnaccount : vpnList) {
				for (String vpnProfile : vpnProflesList) {
					// The match ignores case, so "Office" deletes "office". The break limits each
					// recorded name to one deletion.
					if (vpnaccount.equalsIgnoreCase(vpnProfile)) {
						vpnPolicy.deleteProfile(vpnProfile);

						break;
					}
				}
			}
		} catch (Exception e) {
			engine.writeToRevivalLog(Log.WARN, e.getMessage(), getClass()
					.getSimpleName());
		}

	}

	/**
	 * This method removes applications from the enterprise device
	 * 
	 * @param applicationPolicy
	 *            application policy instance
	 * @param applications
	 *            list of application package names to uninstall
	 */
	private void wipeOutApplications(ApplicationPolicy applicationPolicy, List<String> applications) {
		// A null list means getManagedApplications found no managed apps, and nothing is
		// attempted.
		if (applications != null) {
			for (String packagename : applications) {
				uninstallManagedApp(packagename, applicationPolicy);
			}
		}
	}

	private void uninstallManagedApp(String packagename, ApplicationPolicy applicationPolicy) {
		// The log text stays empty if uninstallApplication throws, so the catch logs only the
		// exception message.
		String log = "";
		try {
			boolean result = applicationPolicy.uninstallApplication(packagename, false);
			log = "Managed App " + packagename + " removed " + result;
			// Unlike the other helpers, this one checks engine for null before logging.
			if (engine != null) {
				engine.writeToRevivalLog(Log.WARN, log, getClass().getSimpleName());
			}
		} catch (Exception e) {
			if (engine != null) {
				engine.writeToRevivalLog(Log.WARN, e.getMessage() + "\n" + log, getClass().getSimpleName());
			}
		}
	}

	/**
	 * This method gets list of managed applications found in the enterprise device
	 * 
	 * @param applicationPolicy
	 *            application policy instance
	 * @return list of managed application package names, or null if none
	 */
	private List<String> getManagedApplications(ApplicationPolicy applicationPolicy) {
		String managedApps[] = applicationPolicy.getInstalledManagedApplicationsList();
		// Arrays.asList gives a fixed-size view over the array. It is read here, never resized.
		return (managedApps != null) ? Arrays.asList(managedApps) : null;
	}

	/**
	 * This method removes restriction profile from the enterprise device
	 * 
	 * @param edm
	 *            EnterpriseDevice Manager instance
	 * @param applicationPolicy
	 *            application policy instance
	 */
	private void wipeOutRestrictions(EnterpriseDeviceManager edm, ApplicationPolicy applicationPolicy) {
		// Each setting is read first and only written when it is still restricted. One try covers
		// everything, so the first exception skips every setting after it.
		try {
			RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
			VpnPolicy vpnPolicy = edm.getVpnPolicy();
			RoamingPolicy roamingPolicy = edm.getRoamingPolicy();
			BrowserPolicy browserPolicy = edm.getBrowserPolicy();
			DeviceInventory deviceInventory = edm.getDeviceInventory();
			LocationPolicy locationPolicy = edm.getLocationPolicy();

			// The VPN permissions are reset only when the device reports support for this SDK
			// level, independently of the check below.
			if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_5")) {
				if (vpnPolicy.isOnlySecureConnectionsAllowed()) {
					vpnPolicy.allowOnlySecureConnections(false);
				}
				
				if (!vpnPolicy.isUserAddProfilesAllowed()) {
					vpnPolicy.allowUserAddProfiles(true);
				}
				
				if (!vpnPolicy.isUserChangeProfilesAllowed()) {
					vpnPolicy.allowUserChangeProfiles(true);
				}
				
				if (!vpnPolicy.isUserSetAlwaysOnAllowed()) {
					vpnPolicy.allowUserSetAlwaysOn(true);
				}
			}
			
			// Every remaining restriction, application, location and browser reset sits under this
			// single version check.
			if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_2")) {
				
				if (!restrictionPolicy.isNonMarketAppAllowed()) {
					restrictionPolicy.setAllowNonMarketApps(true);
				}
				
				if (!restrictionPolicy.isScreenCaptureEnabled(false)) {
					restrictionPolicy.setScreenCapture(true);
				}
				
				if (!restrictionPolicy.isCellularDataAllowed()) {
					restrictionPolicy.setCellularData(true);
				}
				
				if (!restrictionPolicy.isBackupAllowed(false)) {
					restrictionPolicy.setBackup(true);
				}
				
				if (!restrictionPolicy.isWiFiEnabled(false)) {
					restrictionPolicy.allowWiFi(true);
				}
				
				if (!restrictionPolicy.isBluetoothEnabled(false)) {
					restrictionPolicy.allowBluetooth(true);
				}
				
				if (!restrictionPolicy.isNFCEnabled()) {
					restrictionPolicy.setEnableNFC(true);
				}
				
				if (!restrictionPolicy.isTetheringEnabled()) {
					restrictionPolicy.setTethering(true);
				}
				
				if (!restrictionPolicy.isSdCardEnabled()) {
					restrictionPolicy.setSdCardState(true);
				}
				
				if (!restrictionPolicy.isUsbDebuggingEnabled()) {
					restrictionPolicy.setUsbDebuggingEnabled(true);
				}
				
				if (!restrictionPolicy.isUsbMassStorageEnabled(true)) {
					restrictionPolicy.setUsbMassStorage(true);
				}
				
				if (!restrictionPolicy.isUsbMediaPlayerAvailable(false)) {
					restrictionPolicy.setUsbMediaPlayerAvailability(true);
				}
				
				if (!restrictionPolicy.isMicrophoneEnabled(false)) {
					restrictionPolicy.setMicrophoneState(true);
				}
				
				if (!restrictionPolicy.isFactoryResetAllowed()) {
					restrictionPolicy.allowFactoryReset(true);
				}
				
				if (!restrictionPolicy.isSettingsChangesAllowed(false)) {
					restrictionPolicy.allowSettingsChanges(true);
				}
				
				if (!restrictionPolicy.isClipboardAllowed(false)) {
					restrictionPolicy.setClipboardEnabled(true);
				}
				
				if (!restrictionPolicy.isHomeKeyEnabled()) {
					restrictionPolicy.setHomeKeyState(true);
				}
				
				if (!deviceInventory.isCallingCaptureEnabled()) {
					deviceInventory.enableCallingCapture(true);
				}
				
				if (!deviceInventory.isSMSCaptureEnabled()) {
					deviceInventory.enableSMSCapture(true);
				}
				
				// Making the admin removable lets the user deactivate it once the wipe is done.
				if (!edm.getAdminRemovable()) {
					edm.setAdminRemovable(true);
				}
				
				if (!roamingPolicy.isRoamingDataEnabled()) {
					roamingPolicy.setRoamingData(true);
				}
				
				if (!roamingPolicy.isRoamingSyncEnabled()) {
					roamingPolicy.setRoamingSync(true);
				}
				
				if (!applicationPolicy.getApplicationStateEnabled("com.google.android.youtube")) {
					applicationPolicy.enableYouTube();
				}
				
				if (!applicationPolicy.getApplicationStateEnabled("com.android.browser")) {
					applicationPolicy.enableAndroidBrowser();
				}
				
				// enableVoiceDialer alone may leave the package disabled, so the state is checked
				// again and the package is enabled directly if needed.
				if (!applicationPolicy.getApplicationStateEnabled("com.android.phone")) {
					applicationPolicy.enableVoiceDialer();
					
					if(!applicationPolicy.getApplicationStateEnabled("com.android.phone")) {
						applicationPolicy.setEnableApplication("com.android.phone");	
					}
				}
				
				// Enabling the store also re-enables the second app-store package, without
				// checking its current state.
				if (!applicationPolicy.getApplicationStateEnabled("com.android.vending")) {
					applicationPolicy.enableAndroidMarket();
					applicationPolicy.setEnableApplication("com.sec.android.app.samsungapps");
				}

				List<String> locationProviders = locationPolicy.getAllLocationProviders();

				// A null list skips location. Otherwise each provider is re-enabled separately, so
				// one disabled provider does not depend on the others.
				if (locationProviders != null) {
					for (String provider : locationProviders) {
						if (!locationPolicy.getLocationProviderState(provider)) {
							locationPolicy.setLocationProviderState(provider, true);
						}
					}
				}
				
				if (!browserPolicy.getAutoFillSetting()) {
					browserPolicy.setAutoFillSetting(true);
				}
				
				if (!browserPolicy.getForceFraudWarningSetting()) {
					browserPolicy.setForceFraudWarningSetting(true);
				}
				
				if (!browserPolicy.getJavaScriptSetting()) {
					browserPolicy.setJavaScriptSetting(true);
				}
				
				if (!browserPolicy.getCookiesSetting()) {
					browserPolicy.setCookiesSetting(true);
				}
			}
		} catch (Exception e) {
			engine.writeToRevivalLog(Log.WARN, e.getMessage(), getClass()
					.getSimpleName());
		}
	}
	
	/**
	 * This overloads finalize with an int option and is not the Object finalizer. It runs the base
	 * finalize before unenrolling. A RevivalException from unenroll is only printed, so the caller
	 * never sees an unenroll failure.
	 */
	@Override
	public void finalize(int option) {
		super.finalize(option);
		
		/*
		 * unenroll device
		 */
		if(UMCManager.isDeviceEnrolled(context)) {
			try {
				new UMCManager(context).unenroll(false);
			} catch (RevivalException e) {
				e.printStackTrace();
			}
		}
	}
}
