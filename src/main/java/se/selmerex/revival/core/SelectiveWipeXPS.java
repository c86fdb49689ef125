package se.selmerex.revival.core;

import android.content.Context;

import com.velnenor.enterprise.support.EnterpriseSupport;

import java.util.List;

import se.selmerex.revival.core.dm.Sony.SonyDeviceAdminCreator;

/**
 * This class represents the selective wiper for Sony Mobile device
 *
 */
class SelectiveWipeXPS extends SelectiveWipe {

	protected SelectiveWipeXPS(Context context) {
		super(context);
	}

	@Override
	public void wipe(int option) {
		// The base wipe runs first, and the device admin is then created for every option value.
		super.wipe(option);
		
		SonyDeviceAdminCreator deviceAdmin = SonyDeviceAdminCreator.newInstance(context);

		if ((option & WIPE_OPTION_RESTRICTION) > 0) {
			/*
			 * lift device restrictions
			 */
			wipeOutRestrictions(deviceAdmin);
		}
		
		if ((option & WIPE_OPTION_ACCOUNTS) > 0) {
			/*
			 * remove vpn profiles
			 */
			wipeOutVpnAccounts(deviceAdmin);
			
			/*
			 * remove Exchange accounts
			 */
			wipeOutExchangeAccounts(deviceAdmin);
			
			/*
			 * remove Apn accounts
			 */
			wipeOutApnAccounts();
			
			/*
			 * remove certificates
			 */
			wipeOutCertificates(deviceAdmin);
		}	
		
		// This branch runs even when restriction and account wiping are not requested in the mask.
		if((option & WIPE_OPTION_ALL) > 0) {
			/*
			 * unlock device
			 */
			unLockDevice(deviceAdmin);
			
			/*
			 * remove Wifi ssid
			 */
			wipeOutWifiSsidRestriction(deviceAdmin);
			
			/*
			 * remove Roaming call limits
			 */
			wipeOutRoamingCallLimit(deviceAdmin);
			
			/*
			 * re-enable system UI control
			 */
			wipeOutsystemUIControlDisabled(deviceAdmin);
		}
	}

	/**
	 * This method removes installed certificates from the enterprise device
	 * 
	 * @param deviceAdmin sonyDeviceAdminCreator instance
	 * @param type        type of certificate
	 * @param usage       usage type of certificate
	 */
	void wipeOutCertificates(SonyDeviceAdminCreator deviceAdmin, int type,
			int usage) {

		// The certificate list is read outside the try, so an exception from it propagates to the
		// caller.
		List<String> certificates = deviceAdmin.listCertificates(type, usage);
		
		if (certificates != null) {
			// The try covers the whole loop, so one failed removal leaves the remaining
			// certificates of this pair in place.
			try {
				for (String certificate : certificates) {
					deviceAdmin.removeCertificate(type, usage, certificate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This methods removes all certificates from the enterprise device
	 * for each supported combination of certificate type and usage
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void wipeOutCertificates(SonyDeviceAdminCreator deviceAdmin) {
		// Only these seven type and usage pairs are cleared. Certificates under any other pair
		// stay on the device.
		wipeOutCertificates(deviceAdmin, 0, 0);

		wipeOutCertificates(deviceAdmin, 0, 1);

		wipeOutCertificates(deviceAdmin, 1, 0);

		wipeOutCertificates(deviceAdmin, 1, 1);

		wipeOutCertificates(deviceAdmin, 2, 0);

		wipeOutCertificates(deviceAdmin, 2, 1);

		wipeOutCertificates(deviceAdmin, 2, 2);
	}

	/**
	 * This method clears all systemUI Control restrictions
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void wipeOutsystemUIControlDisabled(
			SonyDeviceAdminCreator deviceAdmin) {
		deviceAdmin.setSystemUIDisabled(0);
	}

	/**
	 * This method disable RoamingCallLimit
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void wipeOutRoamingCallLimit(SonyDeviceAdminCreator deviceAdmin) {
		if (deviceAdmin.isRoamingCallLimitSet()) {
			deviceAdmin.unsetRoamingCallLimit();
		}
	}

	/**
	 * This method removes Exchange account found in the EnterpriseDevice
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	public void wipeOutExchangeAccounts(SonyDeviceAdminCreator deviceAdmin) {

		// There is no try here, so an exception escapes wipe and skips the remaining account,
		// certificate and full-wipe steps.
		List<String> accountList = getUninstallInfo("provisioningsony");

		for (String accountName : accountList) {
			deviceAdmin.removeEmailAccount(accountName);
		}
	}

	/**
	 * This method removes the allowed wifi ssid restriction
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void wipeOutWifiSsidRestriction(SonyDeviceAdminCreator deviceAdmin) {
		deviceAdmin.setAllowedWifiSsid(null);
	}

	/**
	 * This method removes configured VPN profile in the enterprise device
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void wipeOutVpnAccounts(SonyDeviceAdminCreator deviceAdmin) {

		// There is no try here either, so a failure stops the Exchange, certificate and full-wipe
		// steps that follow.
		List<String> vpnList = getUninstallInfo("configurevpnsony");

		for (String vpnName : vpnList) {
			deviceAdmin.removeVpnConfiguration(vpnName);
		}
	}

	/**
	 * This method removes configured Apn profile from the enterprise device
	 */
	private void wipeOutApnAccounts() {
		/*
		 * no APN profiles are removed on this device type
		 */
	}

	/**
	 * This method lifts device restrictions
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void wipeOutRestrictions(SonyDeviceAdminCreator deviceAdmin) {
		// Every setter below takes a disabled flag, so false lifts the restriction.
		boolean state = false;

		deviceAdmin.setTetheringDisabled(state);
		deviceAdmin.setNonMarketAppsDisabled(state);
		deviceAdmin.setBrowserDisabled(state);
		deviceAdmin.setTextMessagingDisabled(state);
		deviceAdmin.setLocationDisabled(state);
		deviceAdmin.setUsbMassStorageDisabled(state);
		deviceAdmin.setUsbDebuggingDisabled(state);
		deviceAdmin.setScreenshotDisabled(state);
		deviceAdmin.setNfcDisabled(state);
		deviceAdmin.setMobileDataDisabled(state);
		deviceAdmin.setAutoSyncDataDisabled(state);
		deviceAdmin.setAutoSyncWhenRoamingDisabled(state);
		deviceAdmin.setDataRoamingDisabled(state);
		deviceAdmin.setMountingExternalStorageDisabled(state);
		deviceAdmin.setClipboardDisabled(state);
		deviceAdmin.setSettingsDisabled(state);
		deviceAdmin.setAddUserDisabled(state);
		deviceAdmin.setAutoBootMode(state);
		deviceAdmin.setPopImapEmailDisabled(state);
		deviceAdmin.setConsumerEmailDisabled(state);
		deviceAdmin.setInfraredDisabled(state);
		deviceAdmin.setVoiceRoamingDisabled(state);
		deviceAdmin.setDeactivationDisabled(state);
		deviceAdmin.setAudioRecordingDisabled(state);
		deviceAdmin.setLocalDesktopSyncDisabled(state);
		deviceAdmin.setWifiDisabled(state);
		
		deviceAdmin.setSdcardEncryption(state);
		deviceAdmin.setBluetoothPermission(0);

		// These calls are only made on devices that report the outgoing call restriction feature.
		if (EnterpriseSupport
				.isFeatureSupported(EnterpriseSupport.Feature.RESTRICT_OUTGOING_CALL)) {
			deviceAdmin.setOutgoingCallRestricted(state);
			deviceAdmin.setScreenSleepDisabled(state);
			deviceAdmin.lockWallpaper(state);
			deviceAdmin.restrictChangeHomeApp(state);
			deviceAdmin.setRebootAndShutdownDisabled(state);
			deviceAdmin.setMockLocationDisabled(state);
			deviceAdmin.setLoaderModeOsvExecutionDisabled(state);
			deviceAdmin.lockTopActivity(null);
		}

		// The volume button and factory reset calls depend on a separate feature check.
		if (EnterpriseSupport
				.isFeatureSupported(EnterpriseSupport.Feature.DISABLE_VOLUME_BUTTONS)) {
			deviceAdmin.setVolumeButtonsDisabled(state);
			deviceAdmin
					.setFactoryResetDisabled(2);
		}
	}

	/**
	 * This method unlocks a device locked with an OTP
	 * 
	 * @param deviceAdmin
	 * 		  sonyDeviceAdminCreator instance
	 */
	private void unLockDevice(SonyDeviceAdminCreator deviceAdmin) {
		if (deviceAdmin.isDeviceOtpLocked() && deviceAdmin.isDeviceOtpLocked()) {
			deviceAdmin.unlockDeviceOtp();
		}
	}

	
}
