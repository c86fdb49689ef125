/*
 * Wraps the Samsung enterprise device manager service and the policy objects it hands out, so
 * callers reach all of them through one object. The constructor looks the manager up from the
 * context by the service name "enterprise_policy" and asks it once for each policy object, storing
 * them in fields that every later method reads. Nearly every method forwards its arguments to one
 * stored policy and returns that policy's result unchanged. The YouTube and browser methods
 * instead turn one boolean into a choice between two calls. An instance is usable only after the
 * constructor has filled the fields, and a failed manager lookup shows up there, not in later
 * calls.
 */
package se.selmerex.revival.core.dm.Samsung;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.VpnPolicy;
import android.content.Context;

public class SamsungDeviceAdminCreator {

	/**
	 * The manager is kept after construction because the admin-removable methods call it directly
	 * instead of going through a policy object.
	 */
	EnterpriseDeviceManager enterpriseDeviceManager = null;
	ApplicationPolicy applicationPolicy = null;
	FirewallPolicy firewallPolicy = null;
	SecurityPolicy securityPolicy = null;
	RestrictionPolicy restrictionPolicy = null;
	RoamingPolicy roamingPolicy = null;
	BrowserPolicy browserPolicy = null;
	LocationPolicy locationPolicy = null;
	DeviceInventory deviceInventory = null;
	VpnPolicy vpnPolicy = null;
	/**
	 * Each policy field starts null and is set in the constructor. No method reassigns them, so
	 * each instance keeps the policy objects it fetched at creation.
	 */
	PhoneRestrictionPolicy phoneRestrictionPolicy = null; 
	
	/**
	 * getSystemService returns an Object, so it is cast here. If the lookup yields null, the cast
	 * still succeeds, and the first getter call below throws NullPointerException, so construction
	 * fails instead of producing an object with null policies.
	 */
	public SamsungDeviceAdminCreator(Context context) {
		enterpriseDeviceManager = (EnterpriseDeviceManager)    
        context.getSystemService("enterprise_policy"); 
	
		// The policies are fetched eagerly, one per field, so each wrapper method below is a
		// single field access plus one call, with no lookup of its own.
		applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
		
		firewallPolicy = enterpriseDeviceManager.getFirewallPolicy();
		securityPolicy = enterpriseDeviceManager.getSecurityPolicy();
		restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
		roamingPolicy = enterpriseDeviceManager.getRoamingPolicy();
		
		browserPolicy = enterpriseDeviceManager.getBrowserPolicy();
		locationPolicy = enterpriseDeviceManager.getLocationPolicy();
		deviceInventory = enterpriseDeviceManager.getDeviceInventory();
		vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
		
		phoneRestrictionPolicy = enterpriseDeviceManager.getPhoneRestrictionPolicy();
		}


	/**
	 * Same as calling the constructor. Each call builds a new instance and fetches every policy
	 * again; nothing is shared between instances.
	 */
	public static SamsungDeviceAdminCreator newInstance(Context context) {
		
		return new SamsungDeviceAdminCreator(context);

	}
	
	 /*
	 * RoamingPolicy Apis
	 */
	public boolean isRoamingVoiceCallsEnabled(){
		// The roaming queries and setters below forward to the stored RoamingPolicy with no checks
		// or caching.
		return roamingPolicy.isRoamingVoiceCallsEnabled();
	}
	
	/**
	 * Although the parameter is named restriction, the value goes to the setter unchanged. This
	 * holds for every setter in the class: no value is negated or remapped before it is forwarded.
	 */
	public void setRoamingVoiceCalls(boolean restriction){
		roamingPolicy.setRoamingVoiceCalls(restriction);
	}
	
	public void setRoamingData(boolean restriction){
		roamingPolicy.setRoamingData(restriction);
	}
	
	public boolean isRoamingDataEnabled(){
		return roamingPolicy.isRoamingDataEnabled();
	}
	
	public boolean isRoamingSyncEnabled(){
		return roamingPolicy.isRoamingSyncEnabled();
	}
	public void setRoamingSync(boolean restriction){
		roamingPolicy.setRoamingSync(restriction); 
	}
	    
	
	
	/*
	 * RestrictionPolicy Apis
	 */
	public boolean isNonMarketAppAllowed() {
		// The restriction queries and setters from here to the phone section all forward to the
		// stored RestrictionPolicy, each getter returning the policy's boolean unchanged.
		return restrictionPolicy.isNonMarketAppAllowed();	
	}
	public void setAllowNonMarketApps(boolean restriction) {
		restrictionPolicy.setAllowNonMarketApps(restriction);		
	}
	
	public boolean isTetheringEnabled() {
		return restrictionPolicy.isTetheringEnabled();
    }

	
	public void setTethering(boolean restriction) {
		restrictionPolicy.setTethering(restriction);
    }
	
	public boolean isUsbDebuggingEnabled() {
        return restrictionPolicy.isUsbDebuggingEnabled();
    }
	
	public void setUsbDebuggingEnabled(boolean restriction) {
		restrictionPolicy.setUsbDebuggingEnabled( restriction);
    }
	
	public boolean isMicrophoneEnabled() {
        // Always passes false to isMicrophoneEnabled. Unlike the screen-capture, Wi-Fi, Bluetooth,
        // backup and similar queries below, this wrapper does not let the caller supply that flag.
        return restrictionPolicy.isMicrophoneEnabled(false);
    }
	
	public void setMicrophoneState(boolean restriction) {
		restrictionPolicy.setMicrophoneState(restriction);
    }
	
	public boolean isFactoryResetAllowed() {
		return restrictionPolicy.isFactoryResetAllowed();
	}
	
	public void allowFactoryReset(boolean restriction) {
		restrictionPolicy.allowFactoryReset(restriction);
    }
	
	/**
	 * The caller's boolean is forwarded to the query unchanged. This class gives it no meaning of
	 * its own, so its effect is whatever RestrictionPolicy assigns to it.
	 */
	public boolean isScreenCaptureEnabled(boolean restriction) {
		return restrictionPolicy.isScreenCaptureEnabled(restriction);
    }
	
	
	public void setScreenCapture(boolean restriction) {
        restrictionPolicy.setScreenCapture(restriction);
    }

	
	 public boolean isSafeModeAllowed() {
	        return restrictionPolicy.isSafeModeAllowed();
	    }
	 
	 public void allowSafeMode(boolean restriction) {
		 restrictionPolicy.allowSafeMode(restriction);
	    }

	    public boolean isVideoRecordAllowed() {
	        return restrictionPolicy.isVideoRecordAllowed();
	    }
	    
	    public void allowVideoRecord(boolean restriction) {
	    	restrictionPolicy.allowVideoRecord(restriction);
	    }
	    
	    public boolean isAndroidBeamAllowed() {
	        return restrictionPolicy.isAndroidBeamAllowed();
	    }
	    
	    public void allowAndroidBeam(boolean restriction) {
	    	restrictionPolicy.allowAndroidBeam(restriction);
	    }
	    
	    
	    public boolean isStopSystemAppAllowed() {
	        return restrictionPolicy.isStopSystemAppAllowed();
	    }
	    
	    public void allowStopSystemApp(boolean restriction) {
	    	restrictionPolicy.allowStopSystemApp(restriction);
	    }
		    

	    public boolean isStatusBarExpansionAllowed() {
	        return restrictionPolicy.isStatusBarExpansionAllowed();
	    }
		    
	    public void allowStatusBarExpansion(boolean restriction) {
	    	restrictionPolicy.allowStatusBarExpansion(restriction);
	    }
		    
	    public boolean isWifiDirectAllowed() {
	        return restrictionPolicy.isWifiDirectAllowed();
	    }
		    
	    public void allowWifiDirect(boolean restriction) {
	    	restrictionPolicy.allowWifiDirect(restriction);
	    }
		  
	    /**
	     * This query also takes a boolean and passes it straight through, just like the
	     * screen-capture query.
	     */
	    public boolean isWiFiEnabled(boolean restriction) {
	        return restrictionPolicy.isWiFiEnabled(restriction);
	    }
		    
	    public void allowWiFi(boolean restriction) {
	    	restrictionPolicy.allowWiFi(restriction);
	    }
	    
	    public boolean isBluetoothEnabled(boolean restriction) {
	        return restrictionPolicy.isBluetoothEnabled(restriction);
	    }
	    
	    public void allowBluetooth(boolean restriction) {
	    	restrictionPolicy.allowBluetooth(restriction);
	    }
		    
		    public boolean isNFCEnabled() {
		        return restrictionPolicy.isNFCEnabled();
		    }
		    
		    public void setEnableNFC(boolean restriction) {
		    	restrictionPolicy.setEnableNFC(restriction);
		    }
		    
		    public boolean isCellularDataAllowed() {
		        return restrictionPolicy.isCellularDataAllowed();
		    }
		    
		    public void setCellularData(boolean restriction) {
		    	restrictionPolicy.setCellularData(restriction);
		    }
		    
		    /**
		     * One of several queries here whose boolean argument, like the one in the
		     * screen-capture query, is forwarded without interpretation.
		     */
		    public boolean isBackupAllowed(boolean restriction) {
		        return restrictionPolicy.isBackupAllowed(restriction);
		    }
		    
		    public void setBackup(boolean restriction) {
		    	restrictionPolicy.setBackup(restriction);
		    }
		    
		    public boolean isLockScreenEnabled(boolean restriction) {
		        return restrictionPolicy.isLockScreenEnabled(restriction);
		    }
		    
		    public void setLockScreenState(boolean restriction) {
		    	restrictionPolicy.setLockScreenState(restriction);
		    }
		    
		    public boolean isAirplaneModeAllowed() {
		        return restrictionPolicy.isAirplaneModeAllowed();
		    }
		    
		    public void allowAirplaneMode(boolean restriction) {
		    	restrictionPolicy.allowAirplaneMode(restriction);
		    }
		    
		    public boolean isFirmwareRecoveryAllowed(boolean restriction) {
		        return restrictionPolicy.isFirmwareRecoveryAllowed(restriction);
		    }
		    
		    public void allowFirmwareRecovery(boolean restriction) {
		    	restrictionPolicy.allowFirmwareRecovery(restriction);
		    }
		    
		    public boolean isSdCardEnabled() {
		        return restrictionPolicy.isSdCardEnabled();
		    }
		    
		    public void setSdCardState(boolean restriction) {
		    	restrictionPolicy.setSdCardState(restriction);
		    }
		    
		    public boolean isUsbMediaPlayerAvailable(boolean restriction) {
		        return restrictionPolicy.isUsbMediaPlayerAvailable(restriction);
		    }
		    
		    public void setUsbMediaPlayerAvailability(boolean restriction) {
		    	restrictionPolicy.setUsbMediaPlayerAvailability( restriction);
		    }
		    
		    public boolean isSettingsChangesAllowed(boolean restriction) {
		        return restrictionPolicy.isSettingsChangesAllowed(restriction);
		    }
		    
		    public void allowSettingsChanges(boolean restriction) {
		    	restrictionPolicy.allowSettingsChanges( restriction);
		    }

		    public boolean isClipboardAllowed(boolean restriction) {
		        return restrictionPolicy.isClipboardAllowed(restriction);
		    }
		    
		    public void setClipboardEnabled(boolean restriction) {
		    	restrictionPolicy.setClipboardEnabled(restriction);
		    }
		    
		    public boolean isHomeKeyEnabled() {
		        return restrictionPolicy.isHomeKeyEnabled();
		    }
		    
		    public void setHomeKeyState(boolean restriction) {
		    	restrictionPolicy.setHomeKeyState(restriction);
		    }
		    
		    public boolean isOTAUpgradeAllowed(){
		    	return restrictionPolicy.isOTAUpgradeAllowed();
		    }
		    
		    public void allowOTAUpgrade(boolean restriction){
		    	restrictionPolicy.allowOTAUpgrade(restriction);
		    }
		    
		    public boolean isWallpaperChangeAllowed(){
		    	return restrictionPolicy.isWallpaperChangeAllowed();
		    }
		    
		    public void allowWallpaperChange(boolean restriction){
		    	restrictionPolicy.allowWallpaperChange(restriction);
		    }
	
		    
		    /**
			 * 
			 * PhoneRestrictionPolicy Apis
			 * 
			 * */
			public boolean isIncomingSmsAllowed(){
				// Only incoming SMS has a query here. Outgoing SMS can be set but this class
				// offers no matching getter.
				return phoneRestrictionPolicy.isIncomingSmsAllowed();
			}
			public void allowIncomingSms(boolean restriction){
				phoneRestrictionPolicy.allowIncomingSms(restriction);
			}
			
		    public void allowOutgoingSms(boolean restriction){
		    	phoneRestrictionPolicy.allowOutgoingSms(restriction);
			}

	/**
	 * 
	 * ApplicationPolicy Apis
	 * 
	 * */
	public boolean isApplicationInstalled(String packagename) {
		return applicationPolicy.isApplicationInstalled(packagename);

	}
	
	public boolean getApplicationUninstallationEnabled(String packagename) {
		return applicationPolicy.getApplicationUninstallationEnabled(packagename) ;
	}
	
	/**
	 * Takes only a package name, with no flag. Enabling and disabling uninstallation are two
	 * separate calls, the other being setApplicationUninstallationDisabled.
	 */
	public void setApplicationUninstallationEnabled(String packagename) {
		applicationPolicy.setApplicationUninstallationEnabled(packagename);
	}
	
	public boolean getApplicationStateEnabled(String packagename) {
		return applicationPolicy.getApplicationStateEnabled(packagename);
	}
	/**
	 * Enabling and disabling an application are split into this method and setDisableApplication,
	 * not one method with a boolean.
	 */
	public void setEnableApplication(String packagename) {
		applicationPolicy.setEnableApplication(packagename);
    }
	
	/**
	 * Takes no argument and has no matching enable method in this class.
	 */
	public void disableAndroidMarket() {
        applicationPolicy.disableAndroidMarket();

    }
	
	public void setDisableApplication(String packagename) {
		applicationPolicy.setDisableApplication(packagename);
    }
	
	/**
	 * Both arguments go to the policy in the same order, and its boolean result is returned as is.
	 */
	public boolean installApplication(String localpath, boolean installOnSdCard) {
		return applicationPolicy.installApplication(localpath,installOnSdCard );
	}
	
	public boolean updateApplication(String localpah) {
		return applicationPolicy.updateApplication(localpah);
	}
	
	public void setApplicationUninstallationDisabled(String packageName) {
		applicationPolicy.setApplicationUninstallationDisabled(packageName);
    }
	
	/**
	 * The package name and keepData flag are forwarded unchanged, and the policy's success flag is
	 * returned.
	 */
	public boolean uninstallApplication(String application, boolean keepData) {
		return applicationPolicy.uninstallApplication(application, keepData);
	}
	
		
	
	/**
	 * 
	 * FirewallPolicyApis
	 * 
	 * */
	public boolean setGlobalProxy(String hostName, int port, java.util.List<String> bypassAddress){
		// The port is an int here, while setIptablesProxyRules takes it as a String. The bypass
		// list reference is handed on without being checked or altered here.
		return firewallPolicy.setGlobalProxy(hostName, port, bypassAddress);
	}
	
	public void clearGlobalProxyEnable(){
		firewallPolicy.clearGlobalProxyEnable();
	}
	
	/**
	 * Host and port are both strings, forwarded as given, with the policy's boolean returned.
	 */
	public boolean setIptablesProxyRules(java.lang.String host, java.lang.String port){
		return firewallPolicy.setIptablesProxyRules(host, port);
	}
	
	public boolean setIptablesProxyOption(boolean proxyOption){
		return firewallPolicy.setIptablesProxyOption(proxyOption);
	}
	
	/**
	 * 
	 * SecurityPolicyApis
	 * 
	 * */
	public int getCredentialStorageStatus(){
		// Returns the raw int status. Its values are defined by SecurityPolicy, not by this class.
		return securityPolicy.getCredentialStorageStatus();
	}
	
	/**
	 * Certificate type, raw bytes, name and password are forwarded in that order, and the byte
	 * array is handed on without inspection.
	 */
	public boolean installCertificate(java.lang.String type, byte[] data, java.lang.String name, java.lang.String password){
		return securityPolicy.installCertificate(type, data, name, password);
	}
	
	public java.util.List<String> getInstalledCertificateNames(java.lang.String type){
		return securityPolicy.getInstalledCertificateNames(type);
	}
	
	/**
	 * The argument order is name first, then type, which differs from installCertificate and
	 * getInstalledCertificateNames, where type comes first or alone.
	 */
	public boolean removeCertificate(java.lang.String credentialName, java.lang.String type){
		return securityPolicy.removeCertificate(credentialName, type);
	}
	
	/****LocationPolicy**/
	public boolean getLocationProviderState(String provider){
		
		// The provider string is forwarded without validation, so unknown names are handled, or
		// rejected, by LocationPolicy.
		return locationPolicy.getLocationProviderState(provider);
	}
	
	public void setLocationProviderState(String provider, boolean restriction){
		locationPolicy.setLocationProviderState( provider, restriction);
	}
	
	
	/****ApplicationPolicy**/
	public void enableVoiceDialer(){
		// The voice dialer has separate enable and disable methods, unlike YouTube and the browser
		// below, which take a boolean.
		applicationPolicy.enableVoiceDialer();
	}
	
	public void disableVoiceDialer(){
		applicationPolicy.disableVoiceDialer();
	}
	
	
	public void enableYouTube(boolean restriction){
		  // Picks one of two calls. True calls enableYouTube and false calls disableYouTube, so
		  // despite the parameter name, true means enable.
		  if(restriction)
		   {
		   applicationPolicy.enableYouTube();
		   }
		  else
		  {
		   applicationPolicy.disableYouTube();
		  }
	}
	
	public void enableAndroidBrowser(boolean restriction){
		  // Same branching as enableYouTube. True enables the Android browser and false disables
		  // it.
		  if(restriction)
		   {
		   applicationPolicy.enableAndroidBrowser();
		   }
		  else
		  {
		   applicationPolicy.disableAndroidBrowser();
		  }
	}
	
	/****BrowserPolicy**/
	public boolean getAutoFillSetting(){
		// The browser settings below forward to the stored BrowserPolicy. Each getter returns the
		// policy's current value and each setter passes the boolean through.
		return browserPolicy.getAutoFillSetting();
	}
	
	public void setAutoFillSetting(boolean restriction){
		browserPolicy.setAutoFillSetting(restriction);
	}
	
	public boolean getForceFraudWarningSetting(){
		return browserPolicy.getForceFraudWarningSetting();
	}
	
	public void setForceFraudWarningSetting(boolean restriction){
		browserPolicy.setForceFraudWarningSetting(restriction);
	}
	
	public boolean getJavaScriptSetting(){
		return browserPolicy.getJavaScriptSetting();
	}
	
	public void setJavaScriptSetting(boolean restriction){
		browserPolicy.setJavaScriptSetting(restriction);
	}
	
	public boolean getPopupsSetting(){
		return browserPolicy.getPopupsSetting();
	}
	
	public void setPopupsSetting(boolean restriction){
		browserPolicy.setPopupsSetting(restriction);
	}
	
	public boolean getCookiesSetting(){
		return browserPolicy.getCookiesSetting();
	}
	
	public void setCookiesSetting(boolean restriction){
		browserPolicy.setCookiesSetting(restriction);
	}
	
	
	/**
	 * 
	 * VPNPolicy Apis
	 * 
	 * */
	public boolean isOnlySecureConnectionsAllowed(){
		// The VPN queries and setters below forward to the stored VpnPolicy, with no state kept in
		// this class.
		return vpnPolicy.isOnlySecureConnectionsAllowed();
	}
	
	public void allowOnlySecureConnections(boolean restriction){
		vpnPolicy.allowOnlySecureConnections( restriction);
	}
	
	public boolean isUserAddProfilesAllowed(){
		return vpnPolicy.isUserAddProfilesAllowed();
	}
	
	public void allowUserAddProfiles(boolean restriction){
		vpnPolicy.allowUserAddProfiles(restriction);
	}
	
	public boolean isUserChangeProfilesAllowed(){
		return vpnPolicy.isUserChangeProfilesAllowed();
	}
	
	public void allowUserChangeProfiles(boolean restriction){
		vpnPolicy.allowUserChangeProfiles(restriction);
	}
	
	public boolean isUserSetAlwaysOnAllowed(){
		return vpnPolicy.isUserSetAlwaysOnAllowed();
	}
	
	public void allowUserSetAlwaysOn(boolean restriction){
		vpnPolicy.allowUserSetAlwaysOn(restriction);
	}
	
	public boolean getAdminRemovable(){
		// Calls the manager itself, not a policy object, even though it sits among the VPN
		// methods.
		return enterpriseDeviceManager.getAdminRemovable();
	}
	
	public void setAdminRemovable(boolean restriction){
		// Also goes straight to the manager. The boolean is passed through unchanged, like every
		// other setter here.
		enterpriseDeviceManager.setAdminRemovable(restriction);
	}
	
	
	/**
	 * 
	 * DeviceInventoryPolicy Apis
	 * 
	 * */
	public boolean isCallingCaptureEnabled(){
		// The capture queries and setters below forward to the stored DeviceInventory, returning
		// its boolean unchanged.
		return deviceInventory.isCallingCaptureEnabled();
	}
	
	public void enableCallingCapture(boolean restriction){
		deviceInventory.enableCallingCapture(restriction);
	}
	
	public boolean isSMSCaptureEnabled(){
		return deviceInventory.isSMSCaptureEnabled();
	}
	
	public void enableSMSCapture(boolean restriction){
		// The boolean goes to enableSMSCapture as given. As with enableCallingCapture, a single
		// method handles both switching on and switching off.
		deviceInventory.enableSMSCapture(restriction);
	}
	
	
			
}
