/*
 * Carries out one device-management step whose kind is chosen by the inherited action string:
 * silent app install or uninstall, app allow and deny lists, system UI keys, roaming call and data
 * limits, one-time-password lock, Exchange account, VPN profile, allowed Wi-Fi networks, or
 * certificate removal. deploy() routes the action to one private handler. Each handler reads its
 * settings by name through findParameterByName, gets a fresh device-admin object from
 * getDeviceAdmin, logs through logMessage, and mostly returns a boolean. deploy() turns that
 * boolean into setDeployed() or a fallback to the base class. The Exchange and VPN handlers also
 * store a name in the inherited uninstallInfo field when they succeed.
 */
package se.selmerex.revival.plugin.deployment;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.velnenor.enterprise.InstallObserver;
import com.velnenor.enterprise.UninstallObserver;

import java.io.File;
import java.security.cert.CertPath;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.selmerex.revival.RevivalException;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.Sony.SonyDeviceAdminCreator;
import se.selmerex.revival.plugin.deployment.certificate.CertificateCacheItem;
import se.selmerex.revival.plugin.deployment.vpn.VpnSettings;
import se.selmerex.util.FileSystem;
import se.selmerex.util.Util;

public class PackageStepXPS extends PackageStep
{
	/**
	 * Values of the inherited action field that deploy() switches on; the eleven constants other
	 * than DELETE_ACCOUNT and SONY_SIGNED_CERTIFICATE each select one handler.
	 */
	public static final String MANAGE_BLACK_WHITE_APPLICATIONS = "manageblackwhiteapplications";
	public static final String	ROAMING_CALL_LIMIT = "roamingcalllimit";
	public static final String	ROAMING_DATA_LIMIT = "roamingdatalimit";
	public static final String	INSTALL_APP_SILENTLY = "installappsilently";
	public static final String	SYSTEM_UI_CONTROL = "systemuicontrolsony";
	public static final String	EXCHANGE_PROVISIONING = "provisioningsony";
	public static final String	LOCK_DEVICE_ONE_TIME_PASSWORD = "lockdeviceotp";
	public static final String	ALLOW_WIFI_SSID = "allowedwifissid";
	/**
	 * Not an action: vpnConfiguration and exchangeProvisioning compare the "configtype" parameter
	 * to this value to choose removal over creation.
	 */
	public static final String	DELETE_ACCOUNT = "delete";
	public static final String	VPN_CONFIGURATION = "configurevpnsony";
	public static final String	UNINSTALL_APP_SILENTLY = "uninstallappsilently";	
	public static final String	DELETE_CERTIFICATE = "deletecertificatesony";	
	/**
	 * Name passed to Util.getSonySignedCertificate by both silent install and silent uninstall;
	 * those steps need the certificate it loads.
	 */
	public static final String	SONY_SIGNED_CERTIFICATE = "install_app_silently.cer";
	
	/**
	 * Runs only when the step is prepared and has no error code, and otherwise does nothing. A
	 * handler's false result, or an action not in the switch, hands the step to super.deploy()
	 * rather than marking it deployed.
	 */
	@Override
	public void deploy()
	{
		// Starts true because systemUIControl and manageBlackWhiteApplications return nothing, so
		// those two actions always reach setDeployed() unless an exception is thrown.
		boolean done = true;
		if (isPrepared() == true && getError() == 0)
		{
			try
			{
				switch(action)
				{
				case SYSTEM_UI_CONTROL:
					systemUIControl();
					break;
				case MANAGE_BLACK_WHITE_APPLICATIONS:
					manageBlackWhiteApplications();
					break;
				case UNINSTALL_APP_SILENTLY:					
					done = unInstallAppSilently();
					break;
				case INSTALL_APP_SILENTLY:					
					done = installAppSilently();
					break;
				case ROAMING_DATA_LIMIT:
					done = roamingDataLimit();
					break;
				case ROAMING_CALL_LIMIT:
					done = roamingCallLimit();
					break;
				case LOCK_DEVICE_ONE_TIME_PASSWORD:
					done = lockDeviceOTP();
					break;
				case EXCHANGE_PROVISIONING:
					done = exchangeProvisioning();
					break;
				case VPN_CONFIGURATION:
					done = vpnConfiguration();
					break;
				case ALLOW_WIFI_SSID:
					done =allowedWifiSsid();
					break;
				case DELETE_CERTIFICATE:
					done = deleteCertificate();
					break;
				default:
					// An unknown action lands in the catch below, which sets done to false, so the
					// base class deploy() gets the step.
					throw new UnsupportedOperationException();
				}
			}
			catch (RevivalException re)
			{
				// Records the exception's error code on the step and writes a warning to the
				// plugin host log; done keeps its value, so the if/else below still runs.
				setError(re.getErrorCode(), re.getMessage());
				deployPackage.deployment.getPluginHost().writeToLog(Log.WARN, re.getMessage());
			} 
			catch (UnsupportedOperationException e) 
			{
				done = false;				
			}
			// Single exit decision: a true result marks this step deployed, and anything else lets
			// the parent class handle it.
			if (done)
				setDeployed();
			else
				super.deploy();
		}
	}
	
	
	/**
	 * Removes every installed certificate whose alias contains the "alias" parameter, ignoring
	 * case, within the given certificate type and usage. Returns false if nothing matches, if
	 * nothing is listed, if a removal fails, or on any exception. For example, "vpn" matches both
	 * "VPN-user" and "oldvpn".
	 */
	private boolean deleteCertificate() 
	{
		boolean status = true;
		try 
	    { 
			String alias = "";
			// -1 is the value passed on to listCertificates and removeCertificate when the
			// parameter is absent.
			int certificateType = -1; 
			int usage = -1;
	    	DeployParameter dp = findParameterByName("alias");
	    	if (dp != null)
	    		alias = dp.getValue();
	    	dp = findParameterByName("certificatetype");
	    	if (dp != null)
	    		certificateType = dp.getValueAsInteger(); 
	    	dp = findParameterByName("usage");
	    	if (dp != null)
	    		usage = dp.getValueAsInteger();
	    	
	    	// Usage 2 requires certificate type 2, as the exception message states; the exception
	    	// is caught by this method's own catch, logged, and gives false.
	    	if (usage == 2 && certificateType != 2) 
	    	{
	    		throw new RevivalException(" If the credential usage is EMAIL, then only CERTIFICATE_TYPE_KEY is allowed"); 
	    	}
	    	
	    	SonyDeviceAdminCreator deviceAdmin = getDeviceAdmin();
		    List<String> aliases = deviceAdmin.listCertificates(certificateType, usage);
		    String info = " Certificate removed successfully ";
		    if (aliases != null && aliases.size() > 0)
		    {
		    	boolean match = false;
		    	for (String tempAlias : aliases) 
		    	{
		    		// Substring test on lower-cased strings, so one parameter can select several
		    		// aliases, and each one found is removed in turn.
		    		if (tempAlias.toLowerCase().contains(alias.toLowerCase()))
		    		{
		    			match = true;
		    			status = deviceAdmin.removeCertificate(certificateType, usage, tempAlias);
		    		}
		    	}
		    	// Chooses the log text: no match gives "not found" and false; a match whose
		    	// removal returned false gives "not removed".
		    	if (!match) 
		    	{
		    		info = " Certificate not found ";
		    		status = false;
		    	}
		    	else if (!status)
		    		info = " Certificate not removed " + status;
		    }
		    else
		    {
		    	info = " No certificate found " + status;
		    	status = false;
		    }
		    	
		    logMessage(alias + info);    	
	    }
	    catch (Exception e) 
	    {
	    	// Any failure, including the usage/type rule above, is logged here rather than
	    	// rethrown, so deploy() sees only false.
	    	logMessage(e.getMessage());
	    	status = false;
		}
		
		return status;
	}


	/**
	 * Silently uninstalls each package named in the "uninstallapplications" list. Returns true
	 * when the parameter is missing or the list is empty. Returns false only when the signing
	 * certificate cannot be loaded or the whole block throws. A failure on one package is logged,
	 * and the loop goes on to the next.
	 */
	private boolean unInstallAppSilently()
	{
		boolean status = true;
		DeployParameter dp = findParameterByName("uninstallapplications");
	    if (dp != null)
	    {
	    	try 
		    { 
		    	List<String> appPackages = parseValueList(dp.getValue());
		    	if (appPackages != null && appPackages.size() > 0) 
		    	{
		    		
		    		// Both flags are passed to uninstallPackage as false for every package.
		    		boolean deleteAll = false;
		    		boolean keepData = false;
		    		SonyDeviceAdminCreator owner = getDeviceAdmin();
		    		// Loaded once for the whole list; without it no uninstall is tried.
		    		CertPath cert = Util.getSonySignedCertificate(getPackage().deployment.getContext(), SONY_SIGNED_CERTIFICATE);
		    		if (cert == null) 
		    		{
		    			status = false;
		    			logMessage("Uninstall App Silently: Can not get Sony Signed Certificate");
		    		}
		    		else 
		    		{
		    			for (String appPackage : appPackages) 
				    	{
				    		// A new observer for each package, so each package's code and extra
				    		// text are read from its own callback.
				    		AppUninstallObserver obs = new AppUninstallObserver();
				    		try
				    		{
				    		    owner.uninstallPackage(deleteAll, appPackage, keepData, obs, cert);
				    		    int returnCode = obs.getReturnCode();
				    		    String res = " Uninstall " + SilentInstallAppErrorCode(returnCode);
				    		    // For code -2 (PACKAGE_PACKAGEMANGER_FAILURE), the observer's
				    		    // extra text is put before the message.
				    		    if (returnCode == -2)
				    		    {
				    		    	res = obs.getExtra() + res;
				    		    }
				    		    logMessage(appPackage + res);
				    		}
				    		catch (Exception e)
				    		{
				    			logMessage(appPackage + " Uninstall " + e.getMessage());				    			
				    		}
				    	}
					}
		    	}
				
		    	
		    }
		    catch (Exception e) 
		    {
		    	status = false;
		    	logMessage(e.getMessage());
			}
	    }
    	return status;
	}

	/**
	 * Copies the APK named by "installapplications" from external storage into app storage and
	 * installs it. Returns the install result, or false when the parameter is missing, the file is
	 * not found, or anything throws.
	 */
	private boolean installAppSilently()
	{
		boolean status = false;
		DeployParameter dp = findParameterByName("installapplications");
	    if (dp != null)
	    {
	    	try 
		    { 
		    	String appFileName = dp.getValue();
		    	// A null result means no file in external storage matched the name, which is
		    	// reported as a RevivalException and becomes false here.
		    	File appFile = copyPackageToFilesDirectory(appFileName);
		    	if (appFile == null) 
		    	{
		    		throw new RevivalException(appFileName + " Not found, contact admin to copy file on device", -1);
		    	}
		    	else 
		    	{
			    	status = installApp(appFile);
		    	}
		    }
		    catch (Exception e) 
		    {
		    	status = false;
		    	logMessage(e.getMessage());
			}
	    }
    	return status;
	}

	private void deleteFiles(File appFile)
	{
		FileSystem.deleteFile(appFile.getAbsolutePath());
	}

	/**
	 * Scans the top level of external storage, not subfolders, for the first entry whose path
	 * contains the trimmed, lower-cased name. It copies that entry into the app's files directory
	 * under its own file name. Returns the copy, or null when nothing matches or the storage
	 * directory is missing.
	 */
	private File copyPackageToFilesDirectory(String appFileName)
	{
		File tempFileToInstall = null; 
		File dir = new File(Environment.getExternalStorageDirectory().toString());    	
    	if (dir.exists()) 
    	{
    		if(dir.isDirectory())
    		{
    			
    			File[] files = dir.listFiles();
    			if (files != null) 
    			{
    				try
    				{
	    				for (File child : files) 
	    				{
							// Match example: " App.apk " becomes "app.apk", which matches a child
							// path ending in "myapp.apk", because the whole path string is
							// searched.
							if (child.toString().toLowerCase().contains(appFileName.trim().toLowerCase())) 
							{
								File fileDir = getPackage().deployment.getContext().getFilesDir();					
								if (fileDir.exists()) 
								{
									// The copy keeps the source file's own name, not the requested
									// name.
									tempFileToInstall = new File(fileDir.getAbsolutePath() + "/" + child.getName()); 
									boolean copied = FileSystem.copyFile(child, tempFileToInstall);
									// The copy must both report success and exist on disk before
									// the loop stops; otherwise a RevivalException is thrown into
									// the catch below.
									if (copied && tempFileToInstall.exists()) 
									{
										break;
									}
									else 
									{
										throw new RevivalException("Can't copy " + appFileName + " in files directory", -1);
									}
								} 
								else 
								{
									break;
								}
							}
						}
    				}
    				catch (Exception e)
    				{
    					// Exceptions from the scan or copy are only printed, so the caller learns
    					// of a problem only from the returned value.
    					e.printStackTrace();
    				}
    			}
    		}
    		
    	}
		return tempFileToInstall;
	}

	
	/**
	 * Installs the file through the device-admin installPackage call, with up to five attempts. A
	 * return code of 0 ends the loop with success. Code -2 aborts at once as an invalid package.
	 * Any other code uses up one attempt. For example, codes 5, 5, 0 leave the counter at 2 and
	 * return true, while five non-zero codes other than -2 bring it to 5 and return false.
	 */
	private boolean installApp(File appFile)
	{
		boolean status = true;
		try 
        { 
        	SonyDeviceAdminCreator owner = getDeviceAdmin();
			int tryOneMoreTimeIfUnKnownErrorOccurs = 0;
			// Each attempt repeats the permission change, the URI build and the certificate load
			// before calling installPackage.
			while(tryOneMoreTimeIfUnKnownErrorOccurs < 5) 
			{
				FileSystem.chmod(664, appFile);
		        Uri appFilePath = Uri.fromFile(appFile);
				CertPath cert = Util.getSonySignedCertificate(getPackage().deployment.getContext(), SONY_SIGNED_CERTIFICATE);
				int returnCode = owner.installPackage(true, appFilePath, AppInstallObserver, cert);
	    		// -2 is thrown as a RevivalException; the catch below logs it and returns false
	    		// without further attempts.
	    		if (returnCode == -2)
	    		{
	    			throw new RevivalException(" Not a valid package " + appFile.getName(), -1);
	    		}
	    		else if (returnCode == 0)
	    		{
	    			break;
	    		}
	    		tryOneMoreTimeIfUnKnownErrorOccurs++;
			}
			// The counter reaches 5 only when no attempt returned 0.
			if (tryOneMoreTimeIfUnKnownErrorOccurs >= 5)
				status = false;
			
        }
        catch (Exception e) 
        {
        	logMessage(e.getMessage());
        	status = false;
		}
        
    
		return status;
	}

	
	/**
	 * Sends the "wifissidllist" values to setAllowedWifiSsid and then waits two seconds. An empty
	 * list is sent as null. A missing parameter leaves the setting untouched and returns true.
	 */
	private boolean allowedWifiSsid()
	{
		boolean status = true;
		try 
		{
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			DeployParameter dp = findParameterByName("wifissidllist");
		    if (dp != null)
		    {
		    	List<String> allowedSSIDList = parseValueList(dp.getValue());
		    	// An empty parsed list becomes null before the call.
		    	if (allowedSSIDList.size() <= 0) 
		    	{
		    		allowedSSIDList = null;
				}
		    	owner.setAllowedWifiSsid(allowedSSIDList);
		    	
		    	try {
		    	   // Fixed two-second pause after the call; an interrupt only prints the stack
		    	   // trace and does not change the result.
		    	   Thread.sleep(2000);
		    	} catch (InterruptedException e) {
		    		e.printStackTrace();
		    	}
		    }
		}
		catch (Exception e)
		{
			status = false;
			logMessage(e.getMessage());
		}
		
		return status;
	}
	
	/**
	 * Creates or removes a VPN profile named by "vpnname". A secure lock screen with PIN or
	 * password must already be set, or the step fails. When "configtype" equals DELETE_ACCOUNT,
	 * the profile is removed only if its name is listed. Otherwise "vpntype" picks one of six
	 * builder methods.
	 */
	private boolean vpnConfiguration()
	{
		boolean status = true;
		try
		{
			// The lock-screen check comes first for both create and delete; its exception goes to
			// the generic catch, which prints it and returns false without writing to the Revival
			// log.
			if (Util.isKeyguardSecureWithPinOrPassword(getPackage().deployment.getContext()) == false) 
			{
				throw new RevivalException("Secure device with PIN or password");
			}
			else
			{

				String vpnName = "";
				DeployParameter dp = findParameterByName("vpnname");
			    if (dp != null)
			    {
			    	vpnName = dp.getValue();
			    }
				
			    dp = findParameterByName("configtype");
				// dp is null-checked, so a missing "configtype" leads to the create path.
				if (dp != null && dp.getValue().equals(DELETE_ACCOUNT))
				{
					SonyDeviceAdminCreator owner = getDeviceAdmin();
					// Removal is tried only when the name is found among the existing profile
					// names; otherwise the result is false and a message is logged.
					status = Util.isRecordFound(owner.getVpnConfigurationNames(), vpnName);
					if (status == false)
						logMessage(vpnName + " VPN account does not exist");
					else
					{
						status = owner.removeVpnConfiguration(vpnName);
			    		logMessage(vpnName + " VPN account deleted = " + status);
					}
				}
				else
				{
					dp = findParameterByName("vpntype");					
				    if (dp != null)
				    {
				    	int type = dp.getValueAsInteger();
				    	
				    	// Each case hands vpnName to a builder that reads its own parameters and
				    	// returns false if the device-admin call throws.
				    	switch (type) 
						{
						case VpnSettings.VPN_TYPE_PPTP:
							status = vpnTypePPT(vpnName);
							break;
						case VpnSettings.VPN_TYPE_L2TP_IPSEC_PSK:
							status = vpnTypeL2TpIpSecPsk(vpnName);
							break;
						case VpnSettings.VPN_TYPE_L2TP_IPSEC_RSA:
							status = vpnTypeL2TpIpSecRsa(vpnName);
							break;
						case VpnSettings.VPN_TYPE_IPSEC_XAUTH_PSK:
							status = vpnTypeIpSecXauthPsk(vpnName);
							break;
						case VpnSettings.VPN_TYPE_IPSEC_XAUTH_RSA:
							status = vpnTypeIpSecXauthRsa(vpnName);
							break;
						case VpnSettings.VPN_TYPE_IPSEC_HYBRID_RSA:
							status = vpnTypeIpSecHybridRsa(vpnName);
							break;
						// A type with no case leaves status true.
						default:
							break;
						}
				    	// Stores the profile name in the inherited uninstallInfo field only when
				    	// the result is true.
				    	if (status == true)
				    		uninstallInfo = vpnName;
				    }
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			status = false;
		}
		
		return status;
	}

	/**
	 * Builds an IPsec hybrid RSA profile from the step's parameters; any setting that is missing
	 * is passed as an empty string. The CA and server certificates are looked up by name in the
	 * package cache and decoded as UTF-8 text. The three list settings are joined with spaces. Any
	 * exception is logged and returns false.
	 */
	private boolean vpnTypeIpSecHybridRsa(String vpnName)
	{
		boolean status = true;
		String serverAddress = "";
		String ipsecCaCerts = "";
		String ipsecServerCerts = "";
		String dnsSearchDomains = "";
		String dnsServers = "";
		String forwardingRoutes = "";
		String vpnUserName = "";
		String vpnPassword = "";
		
		try
		{
			
			DeployParameter dp = findParameterByName("serveraddress");
		    if (dp != null)
		    	serverAddress = dp.getValue();
		    
		    // get caCert
			dp = findParameterByName("ipseccacertificate");
			if (dp != null)
			{
				// The parameter value is a cache key, not certificate data; a key with no cached
				// certificate leaves the field empty.
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecCaCerts = new String(certificateCI.getData(), "UTF-8");
			}

			// get serverCert
			dp = findParameterByName("ipsecservercertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecServerCerts = new String(certificateCI.getData(), "UTF-8");
			}
			
			// get search domain list
			dp = findParameterByName("dnssearchdomains");
			if (dp != null)
			{
				List<String> domainList = parseValueList(dp.getValue());
				if (domainList != null && domainList.size() > 0) 
				{
					// Joined into one space-separated string by listToStringWithWhiteSpace.
					dnsSearchDomains = listToStringWithWhiteSpace(domainList);
				}
			} 
			
			// get dns list
			dp = findParameterByName("dnsservers");
			if (dp != null)
			{
				List<String> dnsList = parseValueList(dp.getValue());
				if (dnsList != null && dnsList.size() > 0) 
				{
					dnsServers = listToStringWithWhiteSpace(dnsList);
				}
			}
			
			// get ForwardingRoutes list
			dp = findParameterByName("forwardingroutes");
			if (dp != null)
			{
				List<String> forwardingRouteList = parseValueList(dp.getValue());
				if (forwardingRouteList != null && forwardingRouteList.size() > 0) 
				{
					forwardingRoutes = listToStringWithWhiteSpace(forwardingRouteList);
				}
			}
			
			// get VPN userName
			dp = findParameterByName("username");
			if (dp != null)
				vpnUserName = dp.getValue();
			
			// get VPN password
			dp = findParameterByName("password");
			if (dp != null)
				vpnPassword = dp.getValue();
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			// Every string argument is a parameter value or an empty string; none is null.
			owner.addVpnConfigurationIpsecHybridRsa(vpnName, serverAddress, ipsecCaCerts, ipsecServerCerts, dnsSearchDomains, dnsServers, forwardingRoutes, vpnUserName, vpnPassword);
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		
		return status;
	}

	/**
	 * Builds an IPsec Xauth RSA profile in the same way as the hybrid builder, adding a user
	 * certificate taken from the package cache. Missing values are passed as empty strings, and a
	 * failure is logged and returns false.
	 */
	private boolean vpnTypeIpSecXauthRsa(String vpnName)
	{
		boolean status = true;
		String serverAddress = "";
		String ipsecUserCerts = "";
		String ipsecCaCerts = "";
		String ipsecServerCerts = "";
		String dnsSearchDomains = "";
		String dnsServers = "";
		String forwardingRoutes = "";
		String vpnUserName = "";
		String vpnPassword = "";
		
		try
		{
			
			DeployParameter dp = findParameterByName("serveraddress");
		    if (dp != null)
		    	serverAddress = dp.getValue();
		    
		    // get user cert
			dp = findParameterByName("ipsecusercertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecUserCerts = new String(certificateCI.getData(), "UTF-8");
			}
		    
		    // get caCert
			dp = findParameterByName("ipseccacertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecCaCerts = new String(certificateCI.getData(), "UTF-8");
			}

			// get serverCert
			dp = findParameterByName("ipsecservercertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecServerCerts = new String(certificateCI.getData(), "UTF-8");
			}
			
			// get search domain list
			dp = findParameterByName("dnssearchdomains");
			if (dp != null)
			{
				List<String> domainList = parseValueList(dp.getValue());
				if (domainList != null && domainList.size() > 0) 
				{
					dnsSearchDomains = listToStringWithWhiteSpace(domainList);
				}
			} 
			
			// get dns list
			dp = findParameterByName("dnsservers");
			if (dp != null)
			{
				List<String> dnsList = parseValueList(dp.getValue());
				if (dnsList != null && dnsList.size() > 0) 
				{
					dnsServers = listToStringWithWhiteSpace(dnsList);
				}
			}
			
			// get ForwardingRoutes list
			dp = findParameterByName("forwardingroutes");
			if (dp != null)
			{
				List<String> forwardingRouteList = parseValueList(dp.getValue());
				if (forwardingRouteList != null && forwardingRouteList.size() > 0) 
				{
					forwardingRoutes = listToStringWithWhiteSpace(forwardingRouteList);
				}
			}
			
			// get VPN userName
			dp = findParameterByName("username");
			if (dp != null)
				vpnUserName = dp.getValue();
			
			// get VPN password
			dp = findParameterByName("password");
			if (dp != null)
				vpnPassword = dp.getValue();
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			// The user certificate comes before the CA and server certificates in the argument
			// order.
			owner.addVpnConfigurationIpsecXauthRsa(vpnName, serverAddress, ipsecUserCerts, ipsecCaCerts, ipsecServerCerts, dnsSearchDomains, dnsServers, forwardingRoutes, vpnUserName, vpnPassword);
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		
		return status;
	}


	/**
	 * Builds an IPsec Xauth pre-shared-key profile. The key identifier and key are plain parameter
	 * values rather than cache lookups. Lists are space-joined, missing values are empty, and an
	 * exception is logged and returns false.
	 */
	private boolean vpnTypeIpSecXauthPsk(String vpnName)
	{
		boolean status = true;
		String serverAddress = "";
		String presharedKeyId = "";
		String presharedKey = "";
		String dnsSearchDomains = "";
		String dnsServers = "";
		String forwardingRoutes = "";
		String vpnUserName = "";
		String vpnPassword = "";
		
		try
		{
			
			DeployParameter dp = findParameterByName("serveraddress");
		    if (dp != null)
		    	serverAddress = dp.getValue();
		    
		    // get IPsec presharedKey id.
			dp =  findParameterByName("ipsecidentifier");
			if (dp != null)
				presharedKeyId = dp.getValue();
			
			// get IPsec presharedKey
			dp =  findParameterByName("ipsecpresharedkey");
			if (dp != null)
				presharedKey = dp.getValue();
			
			// get search domain list
			dp = findParameterByName("dnssearchdomains");
			if (dp != null)
			{
				List<String> domainList = parseValueList(dp.getValue());
				if (domainList != null && domainList.size() > 0) 
				{
					dnsSearchDomains = listToStringWithWhiteSpace(domainList);
				}
			} 
			
			// get dns list
			dp = findParameterByName("dnsservers");
			if (dp != null)
			{
				List<String> dnsList = parseValueList(dp.getValue());
				if (dnsList != null && dnsList.size() > 0) 
				{
					dnsServers = listToStringWithWhiteSpace(dnsList);
				}
			}
			
			// get ForwardingRoutes list
			dp = findParameterByName("forwardingroutes");
			if (dp != null)
			{
				List<String> forwardingRouteList = parseValueList(dp.getValue());
				if (forwardingRouteList != null && forwardingRouteList.size() > 0) 
				{
					forwardingRoutes = listToStringWithWhiteSpace(forwardingRouteList);
				}
			}
			
			// get VPN userName
			dp = findParameterByName("username");
			if (dp != null)
				vpnUserName = dp.getValue();
			
			// get VPN password
			dp = findParameterByName("password");
			if (dp != null)
				vpnPassword = dp.getValue();
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			owner.addVpnConfigurationIpsecXauthPsk(vpnName, serverAddress, presharedKeyId, presharedKey, dnsSearchDomains, dnsServers, forwardingRoutes, vpnUserName, vpnPassword);
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		
		return status;
	}
	
	/**
	 * Builds an L2TP/IPsec RSA profile: the L2TP secret as plain text, plus user, CA and server
	 * certificates from the package cache decoded as UTF-8. Missing values become empty strings,
	 * and a failure is logged and returns false.
	 */
	private boolean vpnTypeL2TpIpSecRsa(String vpnName)
	{
		boolean status = true;
		String serverAddress = "";
		String l2tpSecret = "";
		String ipsecUserCerts = "";
		String ipsecCaCerts = "";
		String ipsecServerCerts = "";
		String dnsSearchDomains = "";
		String dnsServers = "";
		String forwardingRoutes = "";
		String vpnUserName = "";
		String vpnPassword = "";
		
		try
		{
			
			DeployParameter dp = findParameterByName("serveraddress");
		    if (dp != null)
		    	serverAddress = dp.getValue();
			    
		    // get l2tp secret
			dp =  findParameterByName("l2tpsecret");
			if (dp != null)
				l2tpSecret = dp.getValue();
			
		    // get user cert
			dp = findParameterByName("ipsecusercertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecUserCerts = new String(certificateCI.getData(), "UTF-8");
			}
		    
		    // get caCert
			dp = findParameterByName("ipseccacertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecCaCerts = new String(certificateCI.getData(), "UTF-8");
			}

			// get serverCert
			dp = findParameterByName("ipsecservercertificate");
			if (dp != null)
			{
				CertificateCacheItem certificateCI = (CertificateCacheItem) deployPackage.getCache().find(
						dp.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
				if (certificateCI != null)
					ipsecServerCerts = new String(certificateCI.getData(), "UTF-8");
			}
			
			// get search domain list
			dp = findParameterByName("dnssearchdomains");
			if (dp != null)
			{
				List<String> domainList = parseValueList(dp.getValue());
				if (domainList != null && domainList.size() > 0) 
				{
					dnsSearchDomains = listToStringWithWhiteSpace(domainList);
				}
			} 
			
			// get dns list
			dp = findParameterByName("dnsservers");
			if (dp != null)
			{
				List<String> dnsList = parseValueList(dp.getValue());
				if (dnsList != null && dnsList.size() > 0) 
				{
					dnsServers = listToStringWithWhiteSpace(dnsList);
				}
			}
			
			// get ForwardingRoutes list
			dp = findParameterByName("forwardingroutes");
			if (dp != null)
			{
				List<String> forwardingRouteList = parseValueList(dp.getValue());
				if (forwardingRouteList != null && forwardingRouteList.size() > 0) 
				{
					forwardingRoutes = listToStringWithWhiteSpace(forwardingRouteList);
				}
			}
			
			// get VPN userName
			dp = findParameterByName("username");
			if (dp != null)
				vpnUserName = dp.getValue();
			
			// get VPN password
			dp = findParameterByName("password");
			if (dp != null)
				vpnPassword = dp.getValue();
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			owner.addVpnConfigurationL2tpIpsecRsa(vpnName, serverAddress, l2tpSecret, ipsecUserCerts, ipsecCaCerts, ipsecServerCerts, dnsSearchDomains, dnsServers, forwardingRoutes, vpnUserName, vpnPassword);
					
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		
		return status;
	}

	/**
	 * Builds an L2TP/IPsec pre-shared-key profile from the L2TP secret, the key identifier and the
	 * key, all taken as plain parameter values. It then adds the shared DNS, route and credential
	 * settings. Missing values are empty, and an exception is logged and returns false.
	 */
	private boolean vpnTypeL2TpIpSecPsk(String vpnName)
	{
		boolean status = true;
		String serverAddress = "";
		String l2tpSecret = "";
		String presharedKeyId = "";
		String presharedKey = "";
		String dnsSearchDomains = "";
		String dnsServers = "";
		String forwardingRoutes = "";
		String vpnUserName = "";
		String vpnPassword = "";
		
		try
		{
			
			DeployParameter dp = findParameterByName("serveraddress");
		    if (dp != null)
		    	serverAddress = dp.getValue();
		    
		    // get l2tp secret
			dp =  findParameterByName("l2tpsecret");
			if (dp != null)
				l2tpSecret = dp.getValue();
			
		    // get IPsec presharedKey id.
			dp =  findParameterByName("ipsecidentifier");
			if (dp != null)
				presharedKeyId = dp.getValue();
			
			// get IPsec presharedKey
			dp =  findParameterByName("ipsecpresharedkey");
			if (dp != null)
				presharedKey = dp.getValue();
			
			// get search domain list
			dp = findParameterByName("dnssearchdomains");
			if (dp != null)
			{
				List<String> domainList = parseValueList(dp.getValue());
				if (domainList != null && domainList.size() > 0) 
				{
					dnsSearchDomains = listToStringWithWhiteSpace(domainList);
				}
			} 
			
			// get dns list
			dp = findParameterByName("dnsservers");
			if (dp != null)
			{
				List<String> dnsList = parseValueList(dp.getValue());
				if (dnsList != null && dnsList.size() > 0) 
				{
					dnsServers = listToStringWithWhiteSpace(dnsList);
				}
			}
			
			// get ForwardingRoutes list
			dp = findParameterByName("forwardingroutes");
			if (dp != null)
			{
				List<String> forwardingRouteList = parseValueList(dp.getValue());
				if (forwardingRouteList != null && forwardingRouteList.size() > 0) 
				{
					forwardingRoutes = listToStringWithWhiteSpace(forwardingRouteList);
				}
			}
			
			// get VPN userName
			dp = findParameterByName("username");
			if (dp != null)
				vpnUserName = dp.getValue();
			
			// get VPN password
			dp = findParameterByName("password");
			if (dp != null)
				vpnPassword = dp.getValue();
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			owner.addVpnConfigurationL2tpIpsecPsk(vpnName, serverAddress, l2tpSecret, presharedKeyId, presharedKey, dnsSearchDomains, dnsServers, forwardingRoutes, vpnUserName, vpnPassword);
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		
		return status;
	}
	/**
	 * Builds a PPTP profile; there is no certificate or key lookup here, only the "isencrypted"
	 * flag. Missing values are empty strings, and a failure is logged and returns false.
	 */
	private boolean vpnTypePPT(String vpnName)
	{
		boolean status = true;
		String serverAddress = "";
		// Encryption defaults to on and is turned off only when "isencrypted" is present and reads
		// as false.
		boolean mppeEnabled = true;
		String dnsSearchDomains = "";
		String dnsServers = "";
		String forwardingRoutes = "";
		String vpnUserName = "";
		String vpnPassword = "";
		
		try
		{
			
			DeployParameter dp = findParameterByName("serveraddress");
		    if (dp != null)
		    	serverAddress = dp.getValue();
		    dp = findParameterByName("isencrypted");
		    if (dp != null)
		    	mppeEnabled  = dp.getValueAsBoolean();		    
			
			// get search domain list
			dp = findParameterByName("dnssearchdomains");
			if (dp != null)
			{
				List<String> domainList = parseValueList(dp.getValue());
				if (domainList != null && domainList.size() > 0) 
				{
					dnsSearchDomains = listToStringWithWhiteSpace(domainList);
				}
			} 
			
			// get dns list
			dp = findParameterByName("dnsservers");
			if (dp != null)
			{
				List<String> dnsList = parseValueList(dp.getValue());
				if (dnsList != null && dnsList.size() > 0) 
				{
					dnsServers = listToStringWithWhiteSpace(dnsList);
				}
			}
			
			// get ForwardingRoutes list
			dp = findParameterByName("forwardingroutes");
			if (dp != null)
			{
				List<String> forwardingRouteList = parseValueList(dp.getValue());
				if (forwardingRouteList != null && forwardingRouteList.size() > 0) 
				{
					forwardingRoutes = listToStringWithWhiteSpace(forwardingRouteList);
				}
			}
			
			// get VPN userName
			dp = findParameterByName("username");
			if (dp != null)
				vpnUserName = dp.getValue();
			
			// get VPN password
			dp = findParameterByName("password");
			if (dp != null)
				vpnPassword = dp.getValue();
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			owner.addVpnConfigurationPptp(vpnName, serverAddress, mppeEnabled, dnsSearchDomains, dnsServers, forwardingRoutes, vpnUserName, vpnPassword);
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		
		return status;
	}
	
	
	
	/**
	 * Joins trimmed entries, each followed by one space, so the result keeps a trailing space. For
	 * example, [" a", "b "] gives "a b ". An empty list gives an empty string.
	 */
	private String listToStringWithWhiteSpace(List<String> list)
	{		
		String tempDNSs = "";
		for (String dns : list) 
		{
			tempDNSs = tempDNSs + dns.trim() + " ";
		}
		return tempDNSs;
	}
	
	/**
	 * Adds an Exchange ActiveSync account from the step's parameters, or removes the account for
	 * "emailaddress" when "configtype" equals DELETE_ACCOUNT. On a successful add, the address is
	 * stored in uninstallInfo. Any exception is logged with a hint about the input and returns
	 * false.
	 */
	private boolean exchangeProvisioning()
	{
		boolean status = true;
		try 
		{
			String accountDisplayName = "";
			String emailAddress = "";
			String username = "";
			String password = "";
			String domain = "";
			String server = "";
			// Never read from a parameter, so addEasAccount always receives an empty alias.
			String serverCertAlias = "";			
			String configType = "";			
			// Defaults used when a parameter is missing: port 443, security mode "SSL", trust all
			// certificates, sync on, contact sync off, calendar sync on.
			int portNumber = 443;
			String emailSecurityMode = "SSL";
			boolean trustAllCert = true;
			boolean syncEnabled = true;
			boolean contactSyncEnabled = false;
			boolean calanderSyncEnabled = true;
			
			DeployParameter dp = findParameterByName("emailaddress");
			if (dp != null)
				emailAddress = dp.getValue();			
			dp = findParameterByName("configtype");
			if (dp != null)
				configType = dp.getValue();
			
				// configType starts as "", so a missing parameter means adding an account.
				if (configType.equals(DELETE_ACCOUNT))
				{
					SonyDeviceAdminCreator owner = getDeviceAdmin();
					owner.removeEmailAccount(emailAddress);
				}
				else
				{
					// get accountDiscription
					dp = findParameterByName("displayname");
					if (dp != null)
						accountDisplayName = dp.getValue();
										
					// get username
					dp = findParameterByName("username");
					if (dp != null)
						username = dp.getValue();
					
					// get password
					dp = findParameterByName("password");
					if (dp != null)
						password = dp.getValue();
					
					// get Server
					dp = findParameterByName("server");
					if (dp != null)
						server = dp.getValue();
					
					// get Domain
					dp = findParameterByName("domain");
					if (dp != null)
						domain = dp.getValue();
					
					// get Port number
					dp = findParameterByName("port");
					if (dp != null)
						portNumber = dp.getValueAsInteger();
					
					// get emailSecurityMode
					dp = findParameterByName("emailsecurityssl");
					if (dp != null)
					{
						boolean emailSecuritySSLRequired = dp.getValueAsBoolean();
						// The only change made to the security mode is clearing it to an empty
						// string when "emailsecurityssl" is false; a true value keeps "SSL".
						if (emailSecuritySSLRequired == false)
							emailSecurityMode = "";						
					}
					
					// get trustAllCert
					dp = findParameterByName("trustallclientcertificates");
					if (dp != null)
						trustAllCert = dp.getValueAsBoolean();

					// get syncEnabled
					dp = findParameterByName("syncedenabled");
					if (dp != null)
						syncEnabled = dp.getValueAsBoolean();

					// get contactSyncEnabled
					dp = findParameterByName("contactsyncedenabled");
					if (dp != null)
						contactSyncEnabled = dp.getValueAsBoolean();

					// get calanderSyncEnabled
					dp = findParameterByName("calandersyncedenabled");
					if (dp != null)
						calanderSyncEnabled = dp.getValueAsBoolean();
					
					SonyDeviceAdminCreator owner = getDeviceAdmin();
					owner.addEasAccount(accountDisplayName, emailAddress, username, password, domain, server, portNumber, emailSecurityMode, trustAllCert, serverCertAlias, syncEnabled, contactSyncEnabled, calanderSyncEnabled);
					// Set only after addEasAccount returns without throwing; the delete branch
					// leaves uninstallInfo as it was.
					uninstallInfo = emailAddress;
				}
			
			
		} 
		catch (Exception e)
		{
			// The cause is reported only through this log entry and the false result.
			logMessage(e.getMessage() + " provided information may invalid");
			status = false;
		}
		return status;
	}
	
	
	
	/**
	 * Locks or unlocks the device with a one-time password, according to "devicestatus". A secure
	 * lock screen with PIN or password is required first. Each change is made only when the device
	 * is not already in the target state, so a repeat request changes nothing and still returns
	 * true.
	 */
	private boolean lockDeviceOTP()
	{
		boolean status = true;
		try {
			
			if (Util.isKeyguardSecureWithPinOrPassword(getPackage().deployment.getContext()) == false) 
			{
				throw new RevivalException("Secure device with PIN or password");
			}
			else
			{
				String info = "";
				String cellNumber = "";
				String oneTimePassword = "";
				// Defaults to "unlock"; a value other than "unlock" or "lockwithpassword" matches
				// neither branch and returns true.
				String devAction = "unlock";
				
				DeployParameter dp =  findParameterByName("message");
				if (dp != null)
					info = dp.getValue();
				
				
				dp =  findParameterByName("phonenumber");
				if (dp != null)
					cellNumber = dp.getValue();
				
				
				dp =  findParameterByName("password");			
				if (dp != null)
					oneTimePassword = dp.getValue();
				
				dp =  findParameterByName("devicestatus");
				if (dp != null)
					devAction = dp.getValue();
				
				SonyDeviceAdminCreator owner = getDeviceAdmin();
				
				// Unlocking is attempted only while the device is locked, and the result of
				// unlockDeviceOtp becomes the step's result.
				if (devAction.equals("unlock"))
				{
					if (owner.isDeviceOtpLocked())
					{
						status = owner.unlockDeviceOtp();
						logMessage("unlock " + status);
					}
				}
				else if (devAction.equals("lockwithpassword"))
				{
					// Locking is attempted only while the device is unlocked; the password,
					// message and phone number parameters are used only here.
					if (owner.isDeviceOtpLocked() == false) 
					{
						status = owner.lockDeviceOtp(oneTimePassword, info, cellNumber);
						logMessage("lockwithpassword " + status);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		
		return status;
	}

	
	/**
	 * Sets or clears the roaming call limit. The limit is enabled only when "enablecalllimit"
	 * holds the exact text "enablecalllimit". Enabling first clears any existing limit, then sets
	 * the limit and the cycle converted from minutes to milliseconds. Return code 1 gives false,
	 * and each code is logged as text.
	 */
	private boolean roamingCallLimit() 
	{
		boolean status = true;
		boolean enableCallLimit = false;
		long maxCallMilliSeconds = 0;
		long duration = 0;
		try 
		{
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			DeployParameter dp = findParameterByName("enablecalllimit");
			if (dp != null)
				enableCallLimit = dp.getValue().equals("enablecalllimit");
			
			if (enableCallLimit) 
			{
				// An existing limit is cleared before the new one is set.
				if (owner.isRoamingCallLimitSet())
					owner.unsetRoamingCallLimit();
				
				dp = findParameterByName("calllimit");
				if (dp != null)
					maxCallMilliSeconds = TimeUnit.MINUTES.toMillis(dp.getValueAsInteger());

				dp = findParameterByName("cycleduration");
				if (dp != null)
					duration = TimeUnit.MINUTES.toMillis(dp.getValueAsInteger());

				int returnCode  = owner.setRoamingCallLimit(maxCallMilliSeconds, duration);
				// Only code 1 (ROAMING_CALL_LIMIT_ERROR) counts as failure; other codes, including
				// unknown ones, leave true.
				if (returnCode == 1)
					status = false;
				
				logMessage(roamingCallLimitErrorCode(returnCode));
			}
			else
			{
				// When the limit is disabled, unset is called only if a limit is present;
				// otherwise nothing is logged and the result is true.
				if (owner.isRoamingCallLimitSet()) 
				{
					int returnCode = owner.unsetRoamingCallLimit();
					String info = "Roaming call unset ";
					if (returnCode == 1)
						status = false;
					logMessage(info+ roamingCallLimitErrorCode(returnCode));
				}					
			}
		} 
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}
		return status;
	}
	
	
	/**
	 * Sets or clears the roaming data limit. It is enabled only when "enabledatalimit" holds the
	 * exact text "enabledatalimit". The size in megabytes goes through Util.convertUnitFrom, and
	 * the cycle in minutes is converted to milliseconds. setRoamingDataLimit is called in both
	 * cases. Codes 1 and 2 give false.
	 */
	private boolean roamingDataLimit()
	{
		boolean enabled = false;
		long limitBytes = 0;
		long durationMillis = 0;
		boolean status = true;
		// Created outside the try, so an exception here is not caught by this method.
		SonyDeviceAdminCreator owner = getDeviceAdmin();
		
		try 
		{
			DeployParameter dp = findParameterByName("enabledatalimit");
			if (dp != null)
				enabled = dp.getValue().equals("enabledatalimit");
			
			if (enabled)
			{
				if (owner.isRoamingDataLimitEnabled()) 
				{
					// A limit already in force is first switched off with zero size and duration,
					// since limitBytes and durationMillis are still 0 at this point.
					owner.setRoamingDataLimit(!enabled, limitBytes, durationMillis);
				}
				
				//limit MB
				dp = findParameterByName("datalimitinmegabytes");
				if (dp != null)
				{
					limitBytes = dp.getValueAsInteger();
					// The megabyte value is converted by Util.convertUnitFrom with the first
					// argument 6, and the result is cast to long.
					limitBytes = (long) Util.convertUnitFrom(6, limitBytes);
				}
				//duration min
				dp = findParameterByName("cycleduration");
				if (dp != null)
				{
					durationMillis = dp.getValueAsInteger();				
					// Cycle minutes to milliseconds: 60 becomes 3,600,000.
					durationMillis = TimeUnit.MINUTES.toMillis(durationMillis);
				}
			}
			
			
			// On the disable path this call is (false, 0, 0).
			int resCode = owner.setRoamingDataLimit(enabled, limitBytes, durationMillis);
			// Code 1 (error) and code 2 (data disabled) both count as failure; code 0 and unknown
			// codes leave true.
			if (resCode == 1 || resCode == 2)				
			{				
				status = false;
			}
			
			logMessage(roamingDataLimitErrorCode(resCode));
		} 
		catch (Exception e) 
		{
			logMessage(e.getMessage());
			status = false;
		}	
		
		return status;
	}

	/**
	 * Turns a setRoamingDataLimit result into log text; codes other than 0, 1 and 2 get the
	 * default text.
	 */
	private String roamingDataLimitErrorCode(int code)
	{
		String error = "Unknown Error: Roaming Data Limit";
		switch(code)
		{
			case 0: error = "ROAMING_DATA_LIMIT_SUCCESS";
						break;
			case 1: error = "ROAMING_DATA_LIMIT_ERROR";
						break;
			case 2: error = "ROAMING_DATA_DISABLED";
						break;
							
		}		
		
		return error;
	}
	
	/**
	 * Turns a roaming call limit result into log text; codes other than 0 and 1 get the default
	 * text.
	 */
	private String roamingCallLimitErrorCode(int code)
	{
		String error = "Unknown Error: Roaming Call Limit";
		switch(code)
		{
			case 0: error = "ROAMING_CALL_LIMIT_SUCCESS";
						break;
			case 1: error = "ROAMING_CALL_LIMIT_ERROR";
						break;		
							
		}		
		
		return error;
	}
	
	
	/**
	 * Shared by the install observer and the uninstall loop to turn package result codes 0, -1 and
	 * -2 into text; other codes get the default text.
	 */
	private String SilentInstallAppErrorCode(int code)
	{
		String error = "Unknown Error: Silent Application (Un)Install";
		switch(code)
		{
			case 0: error = "PACKAGE_SUCCESS";
						break;
			case -1: error = "PACKAGE_INTERNAL_FAILURE";
						break;
			case -2: error = "PACKAGE_PACKAGEMANGER_FAILURE";
						break;
							
		}		
		
		return error;
	}
	/**
	 * A single instance shared by every installApp attempt; its callback only logs the package
	 * name and the code as text, and installApp does not read it.
	 */
	private InstallObserver AppInstallObserver = new InstallObserver() 
	{
		
		public void onPackageInstalled(String packageName, int returnCode, String extra) 
		{
			logMessage("Install " + packageName + " " + SilentInstallAppErrorCode(returnCode));
		}
	};
	
	/**
	 * Records the result of one uninstall callback so unInstallAppSilently can read the code and
	 * extra text after uninstallPackage returns.
	 */
	private class AppUninstallObserver extends UninstallObserver
	{
		/**
		 * Start at 0 and an empty string, and keep those values until onPackageDeleted stores real
		 * ones.
		 */
		int mReturnCode = 0;
		String mExtra = "";
		
		public int getReturnCode()
		{
			return (mReturnCode);
		}
		public String getExtra()
		{
			return (mExtra);
		}

	/**
	 * Overwrites the stored code and extra text with those of the latest callback.
	 */
	@Override
	public void onPackageDeleted(String appPackage,	int returnCode, String extra)
		{
			mReturnCode = returnCode;
			mExtra = extra;
		}
	}
	
	
	
	
	/**
	 * Replaces up to six application lists, in order: blacklist, whitelist, installation
	 * blacklist, installation whitelist, uninstallation blacklist and uninstallation whitelist,
	 * given to handleApplicationList as list types 0 to 5. A list whose parameter is missing is
	 * left alone.
	 */
	private void manageBlackWhiteApplications() throws RevivalException
	{
		try 
		{
			// handleApplicationList catches its own exceptions, so a failure on one list does not
			// stop the lists after it.
			DeployParameter dp = findParameterByName("blacklist");
			if (dp != null)
				handleApplicationList(parseValueList(dp.getValue()), 0);
			
			dp = findParameterByName("whitelist");
			if (dp != null)
				handleApplicationList(parseValueList(dp.getValue()), 1);
			
			dp = findParameterByName("installationblacklist");
			if (dp != null)
				handleApplicationList(parseValueList(dp.getValue()), 2);
			
			dp = findParameterByName("installationwhitelist");
			if (dp != null)
				handleApplicationList(parseValueList(dp.getValue()), 3);
			
			dp = findParameterByName("uninstallationblacklist");
			if (dp != null)
				handleApplicationList(parseValueList(dp.getValue()), 4);
			
			dp = findParameterByName("uninstallationwhitelist");
			if (dp != null)
				handleApplicationList(parseValueList(dp.getValue()), 5);
		} 
		catch (Exception e) 
		{
			logMessage(e.getMessage());
		}
	}
	
	
	/**
	 * Clears the list of the given type, then adds the given packages to it. The list ends up
	 * holding only these entries, and a null or empty list leaves it empty. A failure is logged
	 * and not thrown.
	 */
	private void handleApplicationList(List<String> list, int listType)
	{
		try
		{
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			// The clear runs before the add, so earlier entries do not stay alongside the new
			// ones.
			owner.removeAllApplicationsFromList(listType);
			if (list != null && list.size() > 0 )
			{
				owner.addApplicationsToList(Util.listToArray(list), listType);
			}
		}
		catch (Exception e)
		{
			logMessage(e.getMessage());
		}
	}

	/**
	 * Builds one bit mask of UI elements to disable and applies it in a single call. A bit is set
	 * only when its parameter is present and false, so missing parameters leave that element
	 * enabled. For example, home key false and status bar false give 4 | 1 = 5, and no parameters
	 * give 0.
	 */
	private void systemUIControl()
	{
	    try
		{
	    	DeployParameter dp = null;
	    	int systemFlags = 0;
	    	
	    	// Home Hard Key
			dp = findParameterByName("allowhomehwkey");
			// Each element has its own bit (home 4, back 2, recent apps 8, status bar 1), so the
			// ORs can be done in any order.
			if (dp != null && dp.getValueAsBoolean() == false)
				systemFlags = systemFlags | 4;
			
			// Back Hard Key
			dp = findParameterByName("allowbackhwkey");
			if (dp != null && dp.getValueAsBoolean() == false)
				systemFlags = systemFlags | 2;
			
			//  RecentApp Hard Key
			dp = findParameterByName("allowrecentapphwkey");
			if (dp != null && dp.getValueAsBoolean() == false)
				systemFlags = systemFlags | 8;
			
			//  status bar
			dp = findParameterByName("allowstatusbar");
			if (dp != null && dp.getValueAsBoolean() == false)
				systemFlags = systemFlags | 1;
			
			SonyDeviceAdminCreator owner = getDeviceAdmin();
			// The whole mask is sent every time; elements without a bit are passed as enabled.
			owner.setSystemUIDisabled(systemFlags);
		}
		catch (Exception e) 
		{
			logMessage(e.getMessage());
		}
	}
	
	/**
	 * Creates a new device-admin object from the deployment's context on every call; no instance
	 * is kept between handlers.
	 */
	private SonyDeviceAdminCreator getDeviceAdmin()
	{
		SonyDeviceAdminCreator deviceAdmin = null;
		Context c = getPackage().deployment.getContext(); 
		deviceAdmin = SonyDeviceAdminCreator.newInstance(c);
		return deviceAdmin;
	}
	/**
	 * Writes to the Engine log, tagged with the runtime class's simple name and level 5; messages
	 * are dropped when no Engine instance exists.
	 */
	private void logMessage(String message)
	{
		Engine engine = Engine.getInstance();
		if (null != engine)
			engine.writeToRevivalLog(5, message, this.getClass().getSimpleName());
	}
}
