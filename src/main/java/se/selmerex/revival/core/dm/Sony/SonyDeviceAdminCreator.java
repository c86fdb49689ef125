package se.selmerex.revival.core.dm.Sony;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.DeviceSecurity;
import com.velnenor.enterprise.InstallObserver;
import com.velnenor.enterprise.PacketFilterRule;
import com.velnenor.enterprise.SecureStorage;
import com.velnenor.enterprise.UninstallObserver;

import java.security.cert.CertPath;
import java.util.List;

import se.selmerex.revival.core.dm.DeviceAdminReceiver;

/**
 * This class hides all the Sony device admin specific code from rest of the system
 */

public class SonyDeviceAdminCreator {
	/**
	 * Each SDK object is created once per instance and reused by every call. The fields are
	 * protected and not final, so a subclass can replace one after construction.
	 */
	protected DevicePolicies sonyDevicePolicies = null;
	protected SecureStorage sonySecureStorage = null;
	protected DeviceSecurity sonyDeviceSecurity = null;
	protected Configuration sonyConfiguration = null;
	/**
	 * Identifies this app's admin receiver to the SDK. Nearly every wrapper below passes it as the
	 * first argument.
	 */
	protected ComponentName componentName = null;

	/**
	 * Builds all four SDK objects up front, even for callers that use only one of them. No step
	 * here depends on another, so the order can change. Nothing is caught, so an exception from
	 * any SDK constructor leaves the caller with no instance.
	 */
	public SonyDeviceAdminCreator(Context context)
	{
		sonyDevicePolicies = new DevicePolicies(context);
		sonySecureStorage = new SecureStorage(context);
		sonyDeviceSecurity = new DeviceSecurity(context);
		sonyConfiguration = new Configuration(context);
		componentName = DeviceAdminReceiver.getComponentName(context);		
	}

	/**
	 * Returns a fresh instance with its own SDK objects on every call. Callers who want one shared
	 * set must keep the returned object.
	 */
	public static SonyDeviceAdminCreator newInstance(Context context)
	{
		return new SonyDeviceAdminCreator(context);
	}


	/** Get whether tethering (USB, Bluetooth and Wi-Fi) is disabled */
	public boolean isTetheringDisabled()
	{
		// Like every wrapper here, this catches nothing, so any SDK exception reaches the caller.
		return sonyDevicePolicies.isTetheringDisabled(componentName);
	}
	/** Disable - enable tethering (USB, Bluetooth and/or Wi-Fi Hotspot) */
	public void setTetheringDisabled(boolean disabled)
	{
		sonyDevicePolicies.setTetheringDisabled(componentName,disabled);
	}
	/** Return whether WiFi usage is disabled or not */
	public boolean isWifiDisabled()
	{
		return sonyDevicePolicies.isWifiDisabled(componentName);
	}
	/** Disable WiFi usage */
	public void setWifiDisabled(boolean disabled)
	{
		sonyDevicePolicies.setWifiDisabled(componentName, disabled);
	}
	/** Get whether NFC is disabled */
	public boolean isNfcDisabled()
	{
		return sonyDevicePolicies.isNfcDisabled(componentName);
	}
	/** Disable - enable NFC */
	public void setNfcDisabled(boolean disabled)
	{
		sonyDevicePolicies.setNfcDisabled(componentName, disabled);
	}
	/** Get the Bluetooth permission */
	public int getBluetoothPermission()
	{
		return sonyDevicePolicies.getBluetoothPermission(componentName);
	}
	/** Set the Bluetooth permission */
	public void setBluetoothPermission(int permission)
	{
		sonyDevicePolicies.setBluetoothPermission(componentName, permission);
	}
	/** Get whether installing non-Google Play is disabled */
	public boolean isNonMarketAppsDisabled()
	{
		return sonyDevicePolicies.isNonMarketAppsDisabled(componentName);
	}
	/** Disable or enable installing non-Google Play packages */
	public void setNonMarketAppsDisabled(boolean disabled)
	{
		sonyDevicePolicies.setNonMarketAppsDisabled(componentName, disabled);
	}
	/** Get whether any browser usage is disabled ( com.android.browser and com.google.android.browser) */
	public boolean isBrowserDisabled()
	{
		return sonyDevicePolicies.isBrowserDisabled(componentName);
	}
	/** Disable - enable any browser usage ( com.android.browser and com.google.android.browser) */
	public void setBrowserDisabled(boolean disabled)
	{
		sonyDevicePolicies.setBrowserDisabled(componentName, disabled);
	}
	/** Get whether volume buttons are disabled */
	public boolean isVolumeButtonDisabled()
	{
		// The matching setter is setVolumeButtonsDisabled, further down, with a plural name.
		return sonyDevicePolicies.isVolumeButtonDisabled(componentName);
	}
	/** Get whether mobile data is disabled */
	public boolean isMobileDataDisabled()
	{
		return sonyDevicePolicies.isMobileDataDisabled(componentName);
	}
	/** Disable or enable mobile data */
	public void setMobileDataDisabled(boolean disabled)
	{
		sonyDevicePolicies.setMobileDataDisabled(componentName, disabled);
	}
	/** Get whether text messaging is disabled */
	public boolean isTextMessagingDisabled()
	{
		return sonyDevicePolicies.isTextMessagingDisabled(componentName);
	}
	/** Set whether text messaging is disabled */
	public void setTextMessagingDisabled(boolean disabled)
	{
		sonyDevicePolicies.setTextMessagingDisabled(componentName, disabled);
	}
	/** Check if outgoing calls are restricted */
	public boolean isOutgoingCallRestricted(){
	    // The matching setter is setOutgoingCallRestricted, further down.
	    return sonyDevicePolicies.isOutgoingCallRestricted(componentName);
	}
	/** Get whether automatic data synchronization is disabled */
	public boolean isAutoSyncDataDisabled()
	{
		return sonyDevicePolicies.isAutoSyncDataDisabled(componentName);
	}
	/** Set whether automatic data synchronization is disabled */
	public void setAutoSyncDataDisabled(boolean disabled)
	{
		sonyDevicePolicies.setAutoSyncDataDisabled(componentName, disabled);
	}
	/** Get whether synchronization of information when roaming, is disabled */
	public boolean isAutoSyncWhenRoamingDisabled()
	{
		return sonyDevicePolicies.isAutoSyncWhenRoamingDisabled(componentName);
	}
	/** Disable synchronization of information when roaming.*/
	public void setAutoSyncWhenRoamingDisabled(boolean disabled)
	{
		sonyDevicePolicies.setAutoSyncWhenRoamingDisabled(componentName,disabled);
	}
	/** Get whether data usage in roaming mode is disabled */
	public boolean isDataRoamingDisabled()
	{
		return sonyDevicePolicies.isDataRoamingDisabled(componentName);
	}
	/** Enable or disable data usage in roaming mode */
	public void setDataRoamingDisabled(boolean disabled)
	{
		sonyDevicePolicies.setDataRoamingDisabled(componentName, disabled);
	}
	/** Get whether location is disabled */
	public boolean isLocationDisabled()
	{
		return sonyDevicePolicies.isLocationDisabled(componentName);
	}
	/** Disable or enable location */
	public void setLocationDisabled(boolean disabled)
	{
		sonyDevicePolicies.setLocationDisabled(componentName, disabled);
	}
	/** Get whether USB mass storage is disabled */
	public boolean isUsbMassStorageDisabled()
	{
		return sonyDevicePolicies.isUsbMassStorageDisabled(componentName);
	}
	/** Enable or disable USB mass storage */
	public void setUsbMassStorageDisabled(boolean disabled)
	{
		sonyDevicePolicies.setUsbMassStorageDisabled(componentName, disabled);
	}
	/** Get whether external storage disabled. */
	public boolean isMountingExternalStorageDisabled()
	{
		return sonyDevicePolicies.isMountingExternalStorageDisabled(componentName);
	}
	/** Enable or disable external storage. */
	public void setMountingExternalStorageDisabled(boolean disabled)
	{
		sonyDevicePolicies.setMountingExternalStorageDisabled(componentName, disabled);
	}
	/** Return whether screenshot is disabled */
	public boolean isScreenshotDisabled()
	{
		return sonyDevicePolicies.isScreenshotDisabled(componentName);
	}
	/** Enable or disable screenshot */
	public void setScreenshotDisabled(boolean disabled)
	{
		sonyDevicePolicies.setScreenshotDisabled(componentName, disabled);
	}
	/** Return whether clipboard is disabled */
	public boolean isClipboardDisabled()
	{
		return sonyDevicePolicies.isClipboardDisabled(componentName);
	}
	/** Enable or disable clipboard */
	public void setClipboardDisabled(boolean disabled)
	{
		sonyDevicePolicies.setClipboardDisabled(componentName, disabled);
	}
	/** Return whether settings is disabled */
	public boolean isSettingsDisabled()
	{
		return sonyDevicePolicies.isSettingsDisabled(componentName);
	}
	/** Enable or disable settings */
	public void setSettingsDisabled(boolean disabled)
	{
		sonyDevicePolicies.setSettingsDisabled(componentName, disabled);
	}
	/** Get whether the USB debugging functionality is disabled */
	public boolean isUsbDebuggingDisabled()
	{
		return sonyDevicePolicies.isUsbDebuggingDisabled(componentName);
	}
	/** Disable or enable the USB debugging functionality */
	public void setUsbDebuggingDisabled(boolean disabled)
	{
		sonyDevicePolicies.setUsbDebuggingDisabled(componentName, disabled);
	}
	/** Returns whether safe mode is disabled */
	public boolean isSafeModeDisabled()
	{
		// The matching setter is setSafeModeDisabled, further down, and it also takes a CertPath.
		return sonyDevicePolicies.isSafeModeDisabled(componentName);
	}
	/** Get whether adding users is disabled */
	public boolean isAddUserDisabled()
	{
		return sonyDevicePolicies.isAddUserDisabled(componentName);
	}
	/** Disable (or enable) adding users */
	public void setAddUserDisabled(boolean disabled)
	{
		sonyDevicePolicies.setAddUserDisabled(componentName, disabled);
	}
	/** Return whether the auto boot mode for the device is enabled */
	public boolean isAutoBootModeEnabled()
	{
		// This pair uses "enabled" polarity, unlike the flags around it, so true means auto boot
		// is on.
		return sonyDevicePolicies.isAutoBootModeEnabled(componentName);
	}
	/** Enable or disable the auto boot mode */
	public void setAutoBootMode(boolean enable)
	{
		// true turns auto boot on, the reverse of the "disabled" setters around it.
		sonyDevicePolicies.setAutoBootMode(componentName, enable);
	}
	/** Return whether the screen sleep functionality is disabled */
	public boolean isScreenSleepDisabled()
	{
		// The matching setter is setScreenSleepDisabled, further down.
		return sonyDevicePolicies.isScreenSleepDisabled(componentName);
	}
	/**Return whether changing the device wallpaper is restricted */
	public boolean isWallpaperChangeRestricted()
	{
		// The matching setter is lockWallpaper, further down.
		return sonyDevicePolicies.isWallpaperChangeRestricted(componentName);
	}
	/** Get whether restrict to change home app */
	public boolean isHomeAppChangeRestricted ()
	{
		// The matching setter is restrictChangeHomeApp, further down.
		return sonyDevicePolicies.isHomeAppChangeRestricted (componentName);
	}
	/** Return whether the Reboot and Shutdown functionality is disabled */
	public boolean isRebootAndShutdownDisabled()
	{
		// The matching setter is setRebootAndShutdownDisabled, further down.
		return sonyDevicePolicies.isRebootAndShutdownDisabled(componentName);
	}
	/** Get whether default pop3/imap email is disabled */
	public boolean isPopImapEmailDisabled()
	{
		return sonyDevicePolicies.isPopImapEmailDisabled(componentName);
	}
	/** Disable or enable default pop3/imap email */
	public void setPopImapEmailDisabled(boolean disabled)
	{
		sonyDevicePolicies.setPopImapEmailDisabled(componentName, disabled);
	}
	/** Get whether consumer email is disabled */
	public boolean isConsumerEmailDisabled()
	{
		return sonyDevicePolicies.isConsumerEmailDisabled(componentName);
	}
	/** Disable consumer email */
	public void setConsumerEmailDisabled(boolean disabled)
	{
		sonyDevicePolicies.setConsumerEmailDisabled(componentName, disabled);
	}
	/** Get whether the device's infrared capabilities is disabled */
	public boolean isInfraredDisabled()
	{
		return sonyDevicePolicies.isInfraredDisabled(componentName);
	}
	/** Disable or enabled the device's infrared capability */
	public void setInfraredDisabled(boolean disabled)
	{
		sonyDevicePolicies.setInfraredDisabled(componentName, disabled);
	}
	/** Get whether the voice roaming is disabled */
	public boolean isVoiceRoamingDisabled()
	{
		return sonyDevicePolicies.isVoiceRoamingDisabled(componentName);
	}
	/** Disable or enabled the voice roaming functionality */
	public void setVoiceRoamingDisabled(boolean disabled)
	{
		sonyDevicePolicies.setVoiceRoamingDisabled(componentName, disabled);
	}
	/** Get whether the deactivation of the device administrators is disabled */
	public boolean isDeactivationDisabled()
	{
		return sonyDevicePolicies.isDeactivationDisabled(componentName);
	}
	/** Disable the deactivation of the device administrators */
	public void setDeactivationDisabled(boolean disabled)
	{
		sonyDevicePolicies.setDeactivationDisabled(componentName, disabled);
	}
	/** Get whether audio recording is disabled */
	public boolean isAudioRecordingDisabled()
	{
		return sonyDevicePolicies.isAudioRecordingDisabled(componentName);
	}
	/** Enable -disable audio recording */
	public void setAudioRecordingDisabled(boolean disabled)
	{
		sonyDevicePolicies.setAudioRecordingDisabled(componentName, disabled);
	}
	/** Get whether the mock location is disabled */
	public boolean isMockLocationDisabled()
	{
		// The matching setter is setMockLocationDisabled, further down.
		return sonyDevicePolicies.isMockLocationDisabled(componentName);
	}
	/** Get whether local desktop sync is disabled */
	public boolean isLocalDesktopSyncDisabled()
	{
		return sonyDevicePolicies.isLocalDesktopSyncDisabled(componentName);
	}
	/** Disable -enable local desktop sync */
	public void setLocalDesktopSyncDisabled(boolean disabled)
	{
		sonyDevicePolicies.setLocalDesktopSyncDisabled(componentName,disabled);
	}
	/** Get whether the OSV execution is disabled in the loader mode */
	public boolean isLoaderModeOsvExecutionDisabled()
	{
		return sonyDevicePolicies.isLoaderModeOsvExecutionDisabled(componentName);
	}
	/** Set whether the OSV execution is disabled in the loader mode */
	public void setLoaderModeOsvExecutionDisabled(boolean disable)
	{
		sonyDevicePolicies.setLoaderModeOsvExecutionDisabled(componentName, disable);
	}
	/** Remove applications from the list */
	public void removeApplicationsFromList(String[] packageList,int listType)
	{
		// packageList and listType reach the SDK unchanged. This class does not check the array
		// for null, empty or duplicate entries.
		sonyDevicePolicies.removeApplicationsFromList(componentName,packageList,listType);
	}
	/** Add applications to specific list */
	public void addApplicationsToList(String[] packageList, int listType)
	{
		sonyDevicePolicies.addApplicationsToList(componentName,packageList,listType);
	}
	/** Removes all applications from list */
	public void removeAllApplicationsFromList(int listType)
	{
		// listType selects the list, as in the add and remove calls above.
		sonyDevicePolicies.removeAllApplicationsFromList(componentName,listType);
	}
	/** Removes all packet filter rules from the list */
	public void removeAllPacketFilterRulesFromList(){
	     // Takes no list type, unlike addPacketFilterRulesToList.
	     sonyDevicePolicies.removeAllPacketFilterRulesFromList(componentName);
	}
	/** Add packet filter rules to the given list */
	public long addPacketFilterRulesToList(PacketFilterRule[] prfList,int listType){
	     // The long result comes straight from the SDK and is not interpreted here.
	     return sonyDevicePolicies.addPacketFilterRulesToList(componentName,prfList,listType);
	}
	/** Set whether and when to restrict traffic over roaming mobile networks */
	public int setRoamingDataLimit(boolean use_roaming_data_limit_algorithm,long data_limit,long data_limit_days_period){
	     // The arguments keep their order. The units of data_limit and of the day period are
	     // whatever the SDK defines, and the int status is returned untranslated.
	     return sonyDevicePolicies.setRoamingDataLimit(componentName,use_roaming_data_limit_algorithm,data_limit,data_limit_days_period);
	}
	/** Get whether the roaming data limit is enabled */
	public boolean isRoamingDataLimitEnabled(){
	     return sonyDevicePolicies.isRoamingDataLimitEnabled(componentName);
	}

	/**
	 * Reads the setting through the admin component. Compare getSdcardEncryptionStatus, which
	 * takes none.
	 */
	public boolean getSdcardEncryption()
	{
		return sonySecureStorage.getSdcardEncryption(componentName);
	}

	/**
	 * The SDK call here gets no admin component, unlike getSdcardEncryption above.
	 */
	public int getSdcardEncryptionStatus(){
	      return sonySecureStorage.getSdcardEncryptionStatus();
	}
	/**
	 * Reads the lock state without naming the admin component.
	 */
	public boolean isDeviceOtpLocked(){
	    return sonyDeviceSecurity.isDeviceOtpLocked();
	}
	/**
	 * password, lockMessage and phoneNumber go straight to the SDK. This object keeps none of
	 * them.
	 */
	public boolean lockDeviceOtp(String password,String lockMessage,String phoneNumber){
	    return sonyDeviceSecurity.lockDeviceOtp(componentName,password,lockMessage,phoneNumber);
	}
	/**
	 * Same as lockDeviceOtp, but without a password argument.
	 */
	public boolean lockDeviceOtpLockout(String lockMessage,String phoneNumber){
	    return sonyDeviceSecurity.lockDeviceOtpLockout(componentName,lockMessage,phoneNumber);
	}
	public boolean unlockDeviceOtp(){
	    return sonyDeviceSecurity.unlockDeviceOtp(componentName);
	}
	/**
	 * The SDK's int result is returned untouched. This class raises nothing on a failing status,
	 * so callers must read it.
	 */
	public int setSdcardEncryption(boolean enable)
	{
		return sonySecureStorage.setSdcardEncryption(componentName,enable);
	}
	/**
	 * Acts at once through the SDK. This class has no confirmation step.
	 */
	public void wipeExternalSdCard(){
	     sonySecureStorage.wipeExternalSdCard(componentName);
	}

	/**
	 * The thirteen values go to the SDK in declaration order after componentName. Because several
	 * neighbouring parameters are Strings, a reorder here that is not matched in the call swaps
	 * values without a compile error.
	 */
	public void addEasAccount(String name,
			String emailAddress,
			String userID,
			String password,
			String domain,
			String receiver,
			int port,
			String security,
			boolean acceptAllCertificates,
			String certificateAlias,
			boolean syncEmail,
			boolean syncContacts,
			boolean syncCalendar){
	        sonyConfiguration.addEasAccount(componentName,name,emailAddress,userID,password,domain,receiver,port,security, 
	                acceptAllCertificates,certificateAlias, syncEmail,syncContacts,syncCalendar);
	}
	public void removeEmailAccount(String emailAddressName){
	     sonyConfiguration.removeEmailAccount(componentName,emailAddressName);
	}
	/**
	 * Each VPN adder forwards its arguments in declaration order. Since nearly all are Strings,
	 * keep this list and the call in step. No credential is kept in this object.
	 */
	public void addVpnConfigurationPptp(String vpnName,
            String serverName,
            boolean mppe, 
            String dnsSearchDomains,
            String dnsServers,
            String forwardingRoutes, 
            String userName,
            String password){
	      sonyConfiguration.addVpnConfigurationPptp(componentName,vpnName,serverName,mppe,dnsSearchDomains,dnsServers,forwardingRoutes,userName,password);
	}
	public void addVpnConfigurationL2tpIpsecPsk(String vpnName,
            String serverName,
            String l2tpSecret,
            String ipsecIdentifier,
            String ipsecSecret, 
            String dnsSearchDomains,
            String dnsServers,
            String forwardingRoutes, 
            String userName,
            String password){
	     sonyConfiguration.addVpnConfigurationL2tpIpsecPsk(componentName,vpnName,serverName,l2tpSecret,ipsecIdentifier,ipsecSecret,dnsSearchDomains,
	             dnsServers,forwardingRoutes,userName,password); 
	}
	/**
	 * The certificate values are passed as given. This class does not look up or check an alias.
	 */
	public void addVpnConfigurationL2tpIpsecRsa(String vpnName,
            String serverName,
            String l2tpSecret,
            String ipsecUserCertificateAlias,
            String ipsecCaCertificate,
            String ipsecServerCertificateAlias,  
            String dnsSearchDomains,
            String dnsServers,
            String forwardingRoutes, 
            String userName,
            String password){
	     sonyConfiguration.addVpnConfigurationL2tpIpsecRsa(componentName,vpnName,serverName,l2tpSecret,ipsecUserCertificateAlias,ipsecCaCertificate,
	             ipsecServerCertificateAlias,dnsSearchDomains,dnsServers,forwardingRoutes,userName,password);
	}
	public void addVpnConfigurationIpsecXauthPsk(String vpnName,
                                                                  String serverName,
                                                                  String ipsecIdentifier,
                                                                  String ipsecSecret,
                                                                  String dnsSearchDomains,
                                                                  String dnsServers,
                                                                  String forwardingRoutes,
                                                                  String userName,
                                                                  String password){
	     sonyConfiguration.addVpnConfigurationIpsecXauthPsk(componentName,vpnName,serverName,ipsecIdentifier,ipsecSecret,dnsSearchDomains,dnsServers,forwardingRoutes,userName,password);
	}
	public void addVpnConfigurationIpsecXauthRsa(String vpnName,
                                                        String serverName,
                                                        String ipsecUserCertificateAlias,
                                                        String ipsecCaCertificate,
                                                        String ipsecServerCertificateAlias,
                                                        String dnsSearchDomains,
                                                        String dnsServers,
                                                        String forwardingRoutes,
                                                        String userName,
                                                        String password){
	     sonyConfiguration.addVpnConfigurationIpsecXauthRsa(componentName,vpnName,serverName,ipsecUserCertificateAlias,ipsecCaCertificate,ipsecServerCertificateAlias,
	             dnsSearchDomains,dnsServers,forwardingRoutes,userName,password);
	}
	public void addVpnConfigurationIpsecHybridRsa(String vpnName,
    String serverName,
    String ipsecCaCertificate,
    String ipsecServerCertificate,
    String dnsSearchDomains,
    String dnsServers,
    String forwardingRoutes,
    String userName,
    String password){
	     sonyConfiguration.addVpnConfigurationIpsecHybridRsa(componentName,vpnName,serverName,ipsecCaCertificate,ipsecServerCertificate,dnsSearchDomains,dnsServers, 
	             forwardingRoutes,userName,password);
	}
	
	/**
	 * Returns the SDK's boolean. vpnName is matched as given, with no trimming or case change
	 * here.
	 */
	public boolean removeVpnConfiguration(String vpnName){
	     return sonyConfiguration.removeVpnConfiguration(componentName,vpnName);
	}
	
	/**
	 * The SDK call gets no admin component here, unlike the add and remove calls.
	 */
	public List<String> getVpnConfigurationNames(){
	     return sonyConfiguration.getVpnConfigurationNames();
	}
	
	/**
	 * Disable the system user interface elements
	 * @param state flags of the system UI elements to disable
	 */
	public void setSystemUIDisabled(int state)
	{
		// state carries flags. The int is forwarded as given, with no masking here.
		sonyDevicePolicies.setSystemUIDisabled(componentName,state);
	}
	/** Deny or allow reactions to the device's volume buttons */
	public void setVolumeButtonsDisabled( boolean disable )
	{
		sonyDevicePolicies.setVolumeButtonsDisabled( componentName,disable );
	}
	/** Prevent the Factory Reset option */
	public void setFactoryResetDisabled(int level)
	{
		// level is an int, not a boolean like the neighbouring setters, and is forwarded
		// unchanged.
		sonyDevicePolicies.setFactoryResetDisabled(componentName,level);
	}
	
	public void setOutgoingCallRestricted(boolean restricted){
	    // The third SDK argument is always null from this wrapper, and callers have no way to
	    // supply it.
	    sonyDevicePolicies.setOutgoingCallRestricted(componentName, restricted, null);
	}
	
	/**
     * Disable Safe-Mode. 
     */
    public void setSafeModeDisabled(boolean onOff,CertPath publickey)
    {
        // publickey is forwarded as given, including null, since nothing here checks it.
        sonyDevicePolicies.setSafeModeDisabled(componentName,onOff,publickey);
    }
	/**
    * Deny sleep mode activation. 
    */
	public void setScreenSleepDisabled(boolean onOff){
	     sonyDevicePolicies.setScreenSleepDisabled(componentName, onOff);
	}
	
    /**
    * Restricts changing the device wallpaper. 
    */
    public void lockWallpaper(boolean onOff)
    {
	 sonyDevicePolicies.lockWallpaper(componentName, onOff);
    }
    
    /**
    * Deny Reboot and Shutdown functionality. 
    */
	 public void setRebootAndShutdownDisabled(boolean onOff){
		      sonyDevicePolicies.setRebootAndShutdownDisabled(componentName,onOff);
		     }
	 
	/** Lock the top activity of the given package to the foreground */
public void lockTopActivity(String packageName){
	    // Only the package name is forwarded. This class does not check that the package is
	    // installed.
	    sonyDevicePolicies.lockTopActivity(componentName,packageName);
}

/**
 * Denies or allows usage of mock location.
 */
public void setMockLocationDisabled(boolean disable){
	    sonyDevicePolicies.setMockLocationDisabled(componentName,disable);
}

/**
 * Restricts or allows changing the app set to handle the device Home Screen.
 */
public void restrictChangeHomeApp(boolean enable){
	     // The flag goes through unchanged under the name enable, while the getter is
	     // isHomeAppChangeRestricted.
	     sonyDevicePolicies.restrictChangeHomeApp(componentName, enable);
	}
public List<String> getAllowedWifiSsid(){
	    return sonyDevicePolicies.getAllowedWifiSsid(componentName);
}
/**
 * The list object itself is passed. This class keeps no copy.
 */
public void setAllowedWifiSsid(List<String> ssid){
	     sonyDevicePolicies.setAllowedWifiSsid(componentName, ssid);
}

public boolean isRoamingCallLimitSet() {
	    return sonyDevicePolicies.isRoamingCallLimitSet(componentName);
	}
/** Unset a previously set roaming call limit */
public int unsetRoamingCallLimit(){
	    // Returns the SDK's int status untranslated.
	    return sonyDevicePolicies.unsetRoamingCallLimit(componentName);
}
/**Set a roaming call limit */
public int setRoamingCallLimit(long limit,long cycle){
	    // limit and cycle are forwarded untouched, in the SDK's units.
	    return sonyDevicePolicies.setRoamingCallLimit(componentName,limit,cycle);
}
public int installCertFromDer(byte[] DERcertificate, int type, boolean privateuse, CertPath publickey){
    return sonyConfiguration.installCertFromDer(componentName, DERcertificate, type, privateuse, publickey);
}
/**
 * type is a String here but certificatetype is an int. Both reach the SDK in this order.
 */
public int installCertFromPkcs12(byte[] PKCS12certificate, String type, String password, int certificatetype, boolean privateuse, CertPath publickey){
    return sonyConfiguration.installCertFromPkcs12(componentName, PKCS12certificate, type, password, certificatetype, privateuse, publickey);
}
/**
 * The observer goes to the SDK as given. This method returns the SDK's int at once and does not
 * wait for the observer.
 */
public int uninstallPackage(boolean automaticConfirmation, String packageName, boolean dataAndCache, UninstallObserver uninstallObserver, CertPath certiticatePath){
     return sonyConfiguration.uninstallPackage(componentName, automaticConfirmation, packageName, dataAndCache, uninstallObserver, certiticatePath);
}
public int installPackage(boolean automaticConfirmation, Uri packageUri, InstallObserver installObserver, CertPath certiticatePath){
     return sonyConfiguration.installPackage(componentName, automaticConfirmation, packageUri, installObserver, certiticatePath);
}
/**
 * The admin component is not passed here, unlike removeCertificate.
 */
public List<String> listCertificates(int type, int usage){
    return sonyConfiguration.listCertificates(type, usage);
}
public boolean removeCertificate(int type, int usage, String certificateAlias){
    return sonyConfiguration.removeCertificate(componentName, type, usage, certificateAlias);
}
		


}
