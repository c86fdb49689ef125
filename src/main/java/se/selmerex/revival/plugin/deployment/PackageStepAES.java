/*
 * Deploys package steps through the device's enterprise policy APIs, picking the work by the
 * step's action string: managed app install and uninstall, app and web policy, kiosk mode, mail
 * provisioning, restrictions, global HTTP proxy, firewall rules, VPN and removal of certificates
 * and accounts. Each branch reads its inputs with findParameterByName, builds a settings object or
 * a policy XML string, and hands it to an accessor, to a policy API or to
 * forwardToPolicyEnforcement. An UnsupportedOperationException from any branch means this class
 * does not handle the step, so PackageStep's deploy runs instead. A RevivalException records the
 * step's error and a log warning. Some branches store an identifier in uninstallInfo.
 */
package se.selmerex.revival.plugin.deployment;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.pkg.PackageInstallManager;
import se.selmerex.revival.pkg.PackageResource;
import se.selmerex.revival.plugin.deployment.account.AccountAccessor;
import se.selmerex.revival.plugin.deployment.certificate.CertificateAccessor;
import se.selmerex.revival.plugin.deployment.certificate.CertificateCacheItem;
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor;
import se.selmerex.revival.plugin.deployment.kiosk.KioskSettings;
import se.selmerex.revival.plugin.deployment.mail.MailClient;
import se.selmerex.revival.plugin.deployment.mail.MailSettings;
import se.selmerex.revival.plugin.deployment.mail.SamsungClientAES;
import se.selmerex.revival.plugin.deployment.vpn.VpnAccessor;
import se.selmerex.revival.plugin.deployment.vpn.VpnSettings;
import se.selmerex.util.FileSystem;
import se.selmerex.util.SamsungKnox;
import se.selmerex.util.Util;

class PackageStepAES extends PackageStep
{

	@Override
	public void deploy()
	{
		// Stays true unless an UnsupportedOperationException is caught. A caught RevivalException
		// leaves it true, so setDeployed still runs after setError.
		boolean deployHandled = true;
		// Does nothing unless the step is prepared and carries no earlier error code.
		if (isPrepared() == true && getError() == 0)
		{
			try
			{
				if (action.equals("installmanagedapp") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					// This throw sits outside the inner try below, so it reaches the outer catch
					// and hands the step to the base deploy rather than being wrapped as a
					// RevivalException.
					if (PackageInstallManager.IsSupported(ctxt) == true)
					{
						//we allow PackageInstallManager to install, therefore we should never get here though
						throw new UnsupportedOperationException();
					}

					// Defaults apply when a parameter is absent: update an existing install,
					// notify the user, keep the APK and leave the app removable.
					boolean update = true;
					boolean installOnSdCard = false;
					boolean deleteAfterInstall = false;
					boolean addToHome = false;
					boolean autoStart = false;
					boolean success = false;
					boolean removable = true;
					String appName = null;
					String packageName = null;
					int launchType = LAUNCH_TYPE_NOTIFY;

					if (TextUtils.isEmpty(localPath) == true)
					{
						throw new RevivalException("No package name specified", -1); //TODO: localize this
					}

					DeployParameter param = findParameterByName("delete");
					if (param != null)
					{
						deleteAfterInstall = param.getValueAsBoolean();
					}
					param = findParameterByName("autostart");
					if (param != null)
					{
						autoStart = param.getValueAsBoolean();
					}
					param = findParameterByName("addtohome");
					if (param != null)
					{
						addToHome = param.getValueAsBoolean();
					}
					param = findParameterByName("launchtype");
					// An empty launchtype value is skipped so the notify default is kept rather
					// than parsed.
					if (param != null && param.isValueEmpty() == false)
					{
						launchType = param.getValueAsInteger();
					}
					param = findParameterByName("appname");
					if (param != null)
					{
						appName = param.getValue();
					}
					param = findParameterByName("removable");
					if (param != null)
					{
						removable = param.getValueAsBoolean();
					}
					param = findParameterByName("installonsdcard");
					if (param != null)
					{
						installOnSdCard = param.getValueAsBoolean();
					}
					param = findParameterByName("update");
					if (param != null)
					{
						update = param.getValueAsBoolean();
					}

					File packageFile = new File(localPath);
					if (packageFile.exists() == false)
					{
						throw new RevivalException("Package '" + localPath + "' not found", -1); //TODO: localize this
					}

					// The package name, label and icon are read from the APK itself. The name and
					// icon are later used by the notification and the post-install actions.
					PackageResource packageInfo = PackageResource.fromApkFile(ctxt, localPath);
					packageName = packageInfo.getPackageName();
					Drawable appIcon = packageInfo.getIcon();

					// The display name falls back in order: the appname parameter, then the APK
					// label, then the package name.
					if (TextUtils.isEmpty(appName) == true)
					{
						appName = packageInfo.getLabel();
					}
					boolean isEmptyAppName = (TextUtils.isEmpty(appName) == true);
					if (isEmptyAppName == true)
					{
						appName = packageName;
					}

					try
					{
						ApplicationPolicy appPolicy = ((EnterpriseDeviceManager)ctxt.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE)).getApplicationPolicy();

						// The update path is taken only when the update flag is set and the
						// package is already installed. Otherwise update is cleared so the
						// notification below reports an install, not an update.
						if (update == true && appPolicy.isApplicationInstalled(packageName) == true)
						{
							//app already installed and update flag set, so let's do an update instead
							boolean wasUninstallEnabled = appPolicy.getApplicationUninstallationEnabled(packageName);
							// Uninstallation is enabled for the updateApplication call and then
							// disabled again, but only if it was disabled before. An app that was
							// already removable stays removable.
							if (wasUninstallEnabled == false)
							{
								appPolicy.setApplicationUninstallationEnabled(packageName);
							}

							success = appPolicy.updateApplication(localPath);

							if (wasUninstallEnabled == false)
							{
								appPolicy.setApplicationUninstallationDisabled(packageName); //restore uninstall-disabled state
							}
						}
						else
						{
							update = false;
							success = appPolicy.installApplication(localPath, installOnSdCard);
						}

						//device-level notification
						if ((launchType & LAUNCH_TYPE_NOTIFY) > 0)
						{
							int notificationType;
							String notificationStr;
							Intent notificationAction;
							
							if (success == true)
							{
								if (update == true)
								{
									notificationType = UserInteract.NOTIFY_APP_UPDATE_SUCCEEDED;
									notificationStr = ResourceLocator.getString(ctxt, "app_updated");
								}
								else
								{
									notificationType = UserInteract.NOTIFY_APP_INSTALL_SUCCEEDED;
									notificationStr = ResourceLocator.getString(ctxt, "app_installed");
								}

								//determine if the newly installed app does have a launcher activity, and if so,
								//create an intent for it in order to be able to launch the app from within the notification item
								notificationAction = Util.getMainActivityAsIntent(ctxt, packageName);
							}
							else
							{
								if (update == true)
								{
									notificationType = UserInteract.NOTIFY_APP_UPDATE_FAILED;
									notificationStr = ResourceLocator.getString(ctxt, "app_update_failed");
								}
								else
								{
									notificationType = UserInteract.NOTIFY_APP_INSTALL_FAILED;
									notificationStr = ResourceLocator.getString(ctxt, "app_install_failed");
								}

								// A failed install gets an empty intent because no launcher
								// activity can be looked up for it.
								notificationAction = new Intent();
							}

							// The notification is posted before the failure check below, so the
							// user sees a failure notice even though the step then errors.
							UserInteract.setAppInstallNotification(ctxt, notificationType, notificationStr, appName, appIcon, notificationAction);
						}

						// Post-install actions run only on success and in this order: lock
						// uninstall if not removable, delete the APK file, add a home shortcut,
						// then launch the app.
						if (success == true)
						{
							if (removable == false)
							{
								appPolicy.setApplicationUninstallationDisabled(packageName);
							}
							if (deleteAfterInstall == true)
							{
								FileSystem.deleteFile(localPath);
							}
							if (addToHome == true)
							{
								Util.addAppShortcutToHome(ctxt, packageName);
							}
							if (autoStart == true)
							{
								Util.launchMainActivity(ctxt, packageName);
							}

							// The package name is kept as uninstallInfo so a later step can
							// identify the app to remove.
							uninstallInfo = packageName;
						}
						else
						{
							throw new RevivalException("Failed to install managed app '" + appName + "' ", -1); //TODO: localize this
						}
					}
					catch (Exception e)
					{
						throw new RevivalException(e);
					}
				}
				else
				if (action.equals("uninstallmanagedapp") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					if (PackageInstallManager.IsSupported(ctxt) == true)
					{
						//we allow PackageInstallManager to uninstall, therefore we should never get here though
						throw new UnsupportedOperationException();
					}

					boolean keepAppData = false;
					boolean success = false;
					String application = null;
					// Unlike install, uninstall is silent unless launchtype sets the NOTIFY bit.
					int launchType = LAUNCH_TYPE_SILENT;

					DeployParameter param = findParameterByName("application");
					if (param != null)
					{
						application = param.getValue();
					}
					param = findParameterByName("keepappdata");
					if (param != null)
					{
						keepAppData = param.getValueAsBoolean();
					}
					param = findParameterByName("launchtype");
					if (param != null && param.isValueEmpty() == false)
					{
						launchType = param.getValueAsInteger();
					}

					// Only a missing parameter is rejected here. An empty application value passes
					// this check.
					if (application == null)
					{
						throw new RevivalException("Mandatory package name not specified", -1); //TODO: localize this
					}

					try
					{
						// Label and icon are read before the uninstall call, while the package is
						// still installed, so the notification can show them afterwards.
						String applicationLabel = Util.getApplicationLabel(ctxt, application);
						Drawable applicationIcon = Util.getApplicationIcon(ctxt, application);

						ApplicationPolicy appPolicy = ((EnterpriseDeviceManager)ctxt.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE)).getApplicationPolicy();

						//Though the SDK documentation does not specifically note this, we need to un-prevent the app from being uninstalled,
						//before we allow MDM to remove it silently. This is also implicitly hinted to by the returned SDK_EDM_ERROR_NOT_ALLOWED
						//error code that is returned if the app is not uninstallable.
						if (appPolicy.getApplicationUninstallationEnabled(application) == false)
						{
							appPolicy.setApplicationUninstallationEnabled(application);
						}

						success = appPolicy.uninstallApplication(application, keepAppData);

						//device-level notification
						if ((launchType & LAUNCH_TYPE_NOTIFY) > 0)
						{
							int notificationType;
							String notificationStr;
							Intent notificationAction;
							
							if (success == true)
							{
								notificationType = UserInteract.NOTIFY_APP_REMOVE_SUCCEEDED;
								notificationStr = ResourceLocator.getString(ctxt, "app_uninstalled");
							}
							else
							{
								notificationType = UserInteract.NOTIFY_APP_REMOVE_FAILED;
								notificationStr = ResourceLocator.getString(ctxt, "app_uninstall_failed");
							}

							notificationAction = new Intent();
							UserInteract.setAppInstallNotification(ctxt, notificationType, notificationStr, applicationLabel, applicationIcon, notificationAction);
						}

						if (success == false)
						{
							throw new RevivalException("Failed to uninstall managed app '" + applicationLabel + "' ", -1); //TODO: localize this
						}
					}
					catch (Exception e)
					{
						throw new RevivalException(e);
					}
				}
				else
				if (action.equals("apppolicy") == true)
				{
					// The three list parameters are wrapped in one devicepolicy document and sent
					// to policy enforcement as a single setpolicy command.
					StringBuilder xmlBuilder = new StringBuilder();
					xmlBuilder.append("<devicepolicy>");
					valueListToPolicyElement("appblacklist", xmlBuilder);
					valueListToPolicyElement("appwhitelist", xmlBuilder);
					valueListToPolicyElement("disabledapps", xmlBuilder);
					xmlBuilder.append("</devicepolicy>");

					forwardToPolicyEnforcement("setpolicy", xmlBuilder.toString(), "app policies");
				}
				else
				if (action.equals("webcontentpolicy") == true)
				{
					// Same pattern as apppolicy, carrying only the URL blacklist element.
					StringBuilder xmlBuilder = new StringBuilder();
					xmlBuilder.append("<devicepolicy>");
					valueListToPolicyElement("urlblacklist", xmlBuilder);
					xmlBuilder.append("</devicepolicy>");

					forwardToPolicyEnforcement("setpolicy", xmlBuilder.toString(), "Web content policies");
				}
				else
				if (action.equals("kioskmode") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					// A missing parameter is treated as a request for this implementation. Only a
					// value other than "samsung" hands the step to the base deploy.
					DeployParameter param = findParameterByName("emmimplemenation");
					if (param != null && param.getValue().equals("samsung") == false) //TODO: make enumeration
					{
						//only the Samsung KNOX implementation is handled here
						throw new UnsupportedOperationException();
					}

					// Each kiosk field is overwritten only when its parameter is present; absent
					// ones keep the KioskSettings defaults.
					KioskSettings settings = new KioskSettings();
					KioskAccessor accessor = KioskAccessor.newInstance(ctxt, 2, false);

					param = findParameterByName("configtype");
					if (param != null)
					{
						settings.configType = param.getValueAsInteger();
					}
					param = findParameterByName("allowedapps");
					if (param != null)
					{
						// allowedapps is one delimited string split into a list by parseValueList.
						settings.allowedApps = super.parseValueList(param.getValue());
					}
					param = findParameterByName("kioskapp");
					if (param != null)
					{
						settings.kioskApp = param.getValue();
					}
					param = findParameterByName("allowhomehwkey");
					if (param != null)
					{
						settings.allowHomeHwKey = param.getValueAsBoolean();
					}
					param = findParameterByName("allowotherhwkeys");
					if (param != null)
					{
						settings.allowOtherHwKeys = param.getValueAsBoolean();
					}
					param = findParameterByName("allowstatusbar");
					if (param != null)
					{
						settings.allowStatusbar = param.getValueAsBoolean();
					}
					param = findParameterByName("allowsystembar");
					if (param != null)
					{
						settings.allowSystembar = param.getValueAsBoolean();
					}
					param = findParameterByName("allownavigationbar");
					if (param != null)
					{
						settings.allowNavigationBar = param.getValueAsBoolean();
					}
					param = findParameterByName("allowtaskmanager");
					if (param != null)
					{
						settings.allowTaskManager = param.getValueAsBoolean();
					}
					param = findParameterByName("allowmultiwindowmode");
					if (param != null)
					{
						settings.allowMultiWindowMode = param.getValueAsBoolean();
					}
					param = findParameterByName("allowaircommandmode");
					if (param != null)
					{
						settings.allowAirCommandMode = param.getValueAsBoolean();
					}
					param = findParameterByName("allowairviewmode");
					if (param != null)
					{
						settings.allowAirViewMode = param.getValueAsBoolean();
					}

					// All collected settings are applied in a single applyConfiguration call.
					accessor.applyConfiguration(settings);
				}
				else
				if (action.equals("provisioning") == true || action.equals("exchange") == true)
				{
					String configXml = null;
					Context ctxt = getPackage().deployment.getContext();

					// Both the provisioning and exchange actions configure the same mail client,
					// which must already be installed on the device.
					MailClient mailClient = SamsungClientAES.getInstance(ctxt);
					if (mailClient.isInstalled() == false)
					{
						throw new RevivalException("'" + mailClient.getDisplayName() + "' package not found on device. Configuration can not be set", -1); //TODO: localize this
					}

					DeployParameter param = findParameterByName("configxml");
					if (param != null)
					{
						configXml = param.getValue();
					}
					if (TextUtils.isEmpty(configXml) == true)
					{
						throw new RevivalException("No Exchange configuration information found", -1); //TODO: localize this
					}
					// The Exchange settings come from the XML parameter. A certificate and the UI
					// flag are then layered on top of what was parsed.
					MailSettings settings = MailSettings.fromXml(configXml);

					//a certificate may be associated with the settings
					param = findParameterByName("clientcertificate");
					if (param != null)
					{
						//any cert, even root, will be enough as long as Mail client can locate it by its
						//alias and can extract the client certificate
						CertificateCacheItem certCacheItem = (CertificateCacheItem)deployPackage.getCache().find(param.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
						if (certCacheItem != null)
						{
							settings.updateCertificateInfo(certCacheItem.getAlias(), "p12", certCacheItem.getPassword(), certCacheItem.getData());
						}
					}

					// The keyguard state is read before the configuration is applied. A failure
					// toast is shown only when the screen is not locked.
					boolean isKeyguardActive = Util.isKeyguardActive(ctxt);

					param = findParameterByName("shownotification");
					if (param != null)
					{
						// shownotification is inverted into suppressUI. A true value lets the mail
						// client show its UI.
						settings.suppressUI = !param.getValueAsBoolean();
					}

					try
					{
						// The client is initialized before the configuration is applied. The user
						// id is stored as uninstallInfo only if both calls return normally.
						mailClient.initialize();
						mailClient.applyConfiguration(settings);
						
						uninstallInfo = settings.userId;
					}
					catch (RevivalException e)
					{
						if (isKeyguardActive == false)
						{
							String errorMessage = e.getMessage();
							if (errorMessage == null)
							{
								errorMessage = "Unknown reason"; //TODO: localize this;
							}
							UserInteract.showToast(ctxt, "Configuration failed: " + errorMessage, Toast.LENGTH_LONG, true); //TODO: localize this
						}

						// The exception is rethrown after the toast so the outer handler still
						// records the step error.
						throw e;
					}
				}
				else
				if (action.equals("restrictions") == true)
				{
					String configXml = null;

					DeployParameter param = findParameterByName("configxml");
					if (param != null)
					{
						configXml = param.getValue();
					}
					if (TextUtils.isEmpty(configXml) == true)
					{
						throw new RevivalException("No restriction information found", -1); //TODO: localize this
					}

					// The restrictions XML is forwarded verbatim, without the devicepolicy wrapper
					// the list-based actions build.
					forwardToPolicyEnforcement("setpolicy", configXml, "restrictions");
				}
				else
				if (action.equals("globalhttpproxy") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					String proxy = null;
					String hostName = null;
					// Port 80 is used when the proxy value carries no port or its port fails to
					// parse.
					int port = 80;
					boolean enabled = false;
					boolean opResult = true;

					DeployParameter param = findParameterByName("proxy");
					if (param != null)
					{
						proxy = param.getValue();
					}
					param = findParameterByName("enableproxy");
					if (param != null)
					{
						enabled = param.getValueAsBoolean();
					}

					// Example: "gw:8080" gives host "gw" and port 8080. "gw" alone gives host "gw"
					// and port 80. Enabling with an empty proxy value turns into a disable
					// request.
					if (enabled == true)
					{
						if (TextUtils.isEmpty(proxy) == false)
						{
							int separator = proxy.indexOf(':');
							if (separator == -1)
							{
								hostName = proxy;
							}
							else
							{
								hostName = proxy.substring(0, separator);
								try
								{
									port = Integer.valueOf(proxy.substring(separator +1));
								}
								catch (Exception e)
								{
									// A non-numeric port is only printed, so the step continues
									// with port 80.
									e.printStackTrace();
								}
							}
						}
						else
						{
							enabled = false;
						}
					}

					FirewallPolicy firewallPolicy = ((EnterpriseDeviceManager)ctxt.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE)).getFirewallPolicy();

					// The newer SDK level is checked first and uses setGlobalProxy. The older one
					// falls back to iptables rules. Devices below both levels fail the step.
					if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_5") == true)
					{
						if (enabled == true)
						{
							//no exemption list is passed, hence null here
							opResult = firewallPolicy.setGlobalProxy(hostName, port, null);
						}
						else
						{
							// The disable branches leave opResult true, so the failure check below
							// applies only to enabling.
							firewallPolicy.clearGlobalProxyEnable();
						}
					}
					else
					if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_2") == true)
					{
						if (enabled == true)
						{
							//NOTE: using this (1st) method to add HTTP proxy, the proxy server can only be specified by IP, not FQDN
							opResult = firewallPolicy.setIptablesProxyRules(hostName, String.valueOf(port));
							// The iptables option is switched on only after the rules were set
							// successfully. Otherwise opResult stays false and the step fails
							// below.
							if (opResult == true)
							{
								opResult = firewallPolicy.setIptablesProxyOption(true);
							}
						}
						else
						{
							firewallPolicy.setIptablesProxyOption(false);
						}
					}
					else
					{
						throw new RevivalException("Global HTTP Proxy not supported on this device");
					}

					if (opResult == false)
					{
						throw new RevivalException("Failed to configure Global HTTP Proxy");
					}
				}
				else
				if (action.equals("firewallpolicy") == true)
				{
					if (SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_2") == false)
					{
						throw new RevivalException("Firewall Rules not supported on this device");
					}

					// The interface defaults to "*". When the firewall is not enabled, both lists
					// stay empty and are still sent to policy enforcement.
					String nwi = "*";
					boolean enableFirewall = false;
					List<String> whiteListedIps = new ArrayList<String>();
					List<String> blackListedIps = new ArrayList<String>();

					DeployParameter param = findParameterByName("networkinterface");
					if (param != null)
					{
						nwi = param.getValue(); //format should be *, wlan0, eth0 or ppp0
					}
					param = findParameterByName("enablefirewall");
					if (param != null)
					{
						enableFirewall = param.getValueAsBoolean();
					}
					if (enableFirewall == true)
					{
						// A final copy of the interface is needed because the anonymous listeners
						// below capture it.
						final String networkInterface = nwi;
						param = findParameterByName("firewallwhitelist");
						if (param != null)
						{
							// Each whitelist item is validated and then suffixed. With interface
							// "wlan0", "host:443" becomes "host:443;remote;wlan0".
							OnValueListListener valueListener =
								new PackageStep.OnValueListListener() {
								@Override
								public String formatValue(String value) throws RevivalException {
									validateFirewallRule(value);
									return value + ";remote;" + networkInterface;
								}
							};
							whiteListedIps = super.parseValueList(param.getValue(), valueListener);
						}

						param = findParameterByName("firewallblacklist");
						if (param != null)
						{
							// Blacklist items get an extra "*" field. "host:443" with interface
							// "wlan0" becomes "host:443;remote;*;wlan0".
							OnValueListListener valueListener =
								new PackageStep.OnValueListListener() {
								@Override
								public String formatValue(String value) throws RevivalException {
									validateFirewallRule(value);
									return value + ";remote;*;" + networkInterface;
								}
							};
							blackListedIps = super.parseValueList(param.getValue(), valueListener);
						}

						param = findParameterByName("firewallappblacklist");
						if (param != null)
						{
							// For the app blacklist only the name is validated. An empty value
							// becomes "*", so "host:80" with no value and interface "wlan0" gives
							// "host:80;remote;*;wlan0". formatValue returns null because only the
							// formatted name is used.
							OnNameValueListListener nameValueListener =
								new PackageStep.OnNameValueListListener() {
									@Override
									public String formatName(String name, String value) throws RevivalException {
										validateFirewallRule(name);
										if (TextUtils.isEmpty(value) == true)
										{
											value = "*"; //defaults to ANY
										}
										return name + ";remote;" + value + ";" + networkInterface;
									}

									@Override
									public String formatValue(String name, String value) throws RevivalException {
										return null;
									}
								};

							// Only the first element of each parsed entry is added, and only when
							// it is not empty, so these rules join the same blacklist as the IP
							// entries.
							for (String[] valueListEntry : super.parseNameValueList(param.getValue(), nameValueListener))
							{
								if (TextUtils.isEmpty(valueListEntry[0]) == false)
								{
									blackListedIps.add(valueListEntry[0]);
								}
							}
						}

						//check if there's any entries in the blacklist, and if so, exempt the management server host as the last entry in the whitelist
						if (blackListedIps.size() > 0)
						{
							Engine engine = Engine.getInstance();
							if (engine != null)
							{
								try
								{
									String serverUrl = engine.getSettings().uri;
									if (serverUrl.startsWith("http") == false)
									{
										serverUrl = "http://" + serverUrl;
									}
									URI milpUri = new URI(serverUrl);
									String serverHost = milpUri.getHost();
									if (TextUtils.isEmpty(serverHost) == false)
									{
										//add the server host at the end of the whitelist
										whiteListedIps.add(serverHost + ":*;*;*");
									}
								}
								catch (Exception e)
								{
									// A URI parse failure is only printed, and the policy is then
									// sent without the server exemption.
									e.printStackTrace();
								}
							}
						}
					}

					// The whitelist element is written before the blacklist in the devicepolicy
					// document sent as setpolicy.
					StringBuilder xmlBuilder = new StringBuilder();
					xmlBuilder.append("<devicepolicy>");
					valueListToPolicyElement("firewallwhitelist", xmlBuilder, whiteListedIps);
					valueListToPolicyElement("firewallblacklist", xmlBuilder, blackListedIps);
					xmlBuilder.append("</devicepolicy>");

					forwardToPolicyEnforcement("setpolicy", xmlBuilder.toString(), "Firewall policies");
				}
				else
				if (action.equals("configurevpn") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					// Each VPN field is set only when its parameter is present; absent fields keep
					// the VpnSettings defaults.
					VpnSettings settings = new VpnSettings();

					DeployParameter param = findParameterByName("configtype");
					if (param != null)
					{
						settings.configType = param.getValueAsInteger();
					}
					param = findParameterByName("vpnname");
					if (param != null)
					{
						settings.vpnName = param.getValue();
					}
					param = findParameterByName("vpntype");
					if (param != null)
					{
						settings.vpnType = param.getValueAsInteger();
					}
					param = findParameterByName("hostname");
					if (param != null)
					{
						settings.hostName = param.getValue();
					}
					param = findParameterByName("username");
					if (param != null)
					{
						settings.userName = param.getValue();
					}
					param = findParameterByName("password");
					if (param != null)
					{
						settings.password = param.getValue();
					}
					param = findParameterByName("alwayson");
					if (param != null)
					{
						settings.alwaysOn = param.getValueAsBoolean();
					}
					param = findParameterByName("pptpencryption");
					if (param != null)
					{
						settings.pptpEncryption = param.getValueAsBoolean();
					}
					param = findParameterByName("l2tpsecret");
					if (param != null)
					{
						settings.l2tpSecret = param.getValue();
					}
					param = findParameterByName("ipsecpresharedkey");
					if (param != null)
					{
						settings.ipSecPresharedkey = param.getValue();
					}
					param = findParameterByName("ipsecidentifier");
					if (param != null)
					{
						settings.ipSecIdentifier = param.getValue();
					}
					param = findParameterByName("ipsecusercertificate");
					if (param != null)
					{
						//we need to fish out the user cert from the cache using the specified cert name
						CertificateCacheItem certCacheItem = (CertificateCacheItem)deployPackage.getCache().find(param.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
						if (certCacheItem != null)
						{
							// The client certificate is stored with its password. The CA and
							// server certificates below store only their data.
							settings.setClientCertificate(certCacheItem.getData(), certCacheItem.getPassword());
						}
					}
					param = findParameterByName("ipseccacertificate");
					if (param != null)
					{
						CertificateCacheItem certCacheItem = (CertificateCacheItem)deployPackage.getCache().find(param.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
						if (certCacheItem != null)
						{
							settings.caCertData = certCacheItem.getData();
						}
					}
					param = findParameterByName("ipsecservercertificate");
					if (param != null)
					{
						//similar to above
						CertificateCacheItem certCacheItem = (CertificateCacheItem)deployPackage.getCache().find(param.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
						if (certCacheItem != null)
						{
							settings.serverCertData = certCacheItem.getData();
						}
					}
					param = findParameterByName("dnsservers");
					if (param != null)
					{
						// The DNS servers, search domains and routes are each one delimited string
						// split into a list.
						settings.dnsServers = parseValueList(param.getValue());
					}
					param = findParameterByName("dnssearchdomains");
					if (param != null)
					{
						settings.dnsSearchDomains = parseValueList(param.getValue());
					}
					param = findParameterByName("forwardingroutes");
					if (param != null)
					{
						settings.forwardingRoutes = parseValueList(param.getValue());
					}
					param = findParameterByName("ocsp");
					if (param != null)
					{
						settings.ocsp = param.getValue();
					}

					VpnAccessor accessor = VpnAccessor.newInstance(ctxt);
					accessor.applyConfiguration(settings);

					// The VPN name is kept as uninstallInfo so a later step can identify the
					// profile.
					uninstallInfo = settings.vpnName;
				}
				else
				if (action.equals("configureenterprisevpn") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					// Builds a smaller settings set with an auth mode and a client certificate,
					// and sets no uninstallInfo.
					VpnSettings settings = new VpnSettings();

					DeployParameter param = findParameterByName("configtype");
					if (param != null)
					{
						settings.configType = param.getValueAsInteger();
					}
					param = findParameterByName("vpnname");
					if (param != null)
					{
						settings.vpnName = param.getValue();
					}
					param = findParameterByName("vpntype");
					if (param != null)
					{
						settings.vpnType = param.getValueAsInteger();
					}
					param = findParameterByName("hostname");
					if (param != null)
					{
						settings.hostName = param.getValue();
					}
					param = findParameterByName("authmode");
					if (param != null)
					{
						settings.authType = param.getValueAsInteger();
					}
					param = findParameterByName("clientcertificate");
					if (param != null)
					{
						//we need to fish out the user cert from the cache using the specified cert name
						CertificateCacheItem certCacheItem = (CertificateCacheItem)deployPackage.getCache().find(param.getValue(), PackageCache.ITEMTYPE_CERTIFICATE);
						// Same cache lookup as the IPsec user certificate; an unknown name leaves
						// the client certificate unset.
						if (certCacheItem != null)
						{
							settings.setClientCertificate(certCacheItem.getData(), certCacheItem.getPassword());
						}
					}

					VpnAccessor accessor = VpnAccessor.newInstance(ctxt);
					accessor.applyConfiguration(settings);
				}
				else
				if (action.equals("deletecertificate") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					// The alias stays null when the parameter is absent and is passed to
					// deleteCertificate as is.
					String alias = null;

					DeployParameter param = findParameterByName("alias");
					if (param != null)
					{
						alias = param.getValue();
					}

					CertificateAccessor accessor = CertificateAccessor.newInstance(ctxt);
					accessor.deleteCertificate(alias);
				}
				else
				if (action.equals("deleteaccount") == true)
				{
					Context ctxt = getPackage().deployment.getContext();

					//NOTE: all params passed here must exactly match how account is created in Settings->Accounts
					String accountType = null;
					String emailAddress = null;
					String friendlyName = null;
					String serverName = null;
					String userName = null;

					DeployParameter param = findParameterByName("accounttype");
					if (param != null)
					{
						accountType = param.getValue();
					}
					param = findParameterByName("emailaddress");
					if (param != null)
					{
						emailAddress = param.getValue();
					}
					// The accountname parameter supplies the friendly name passed to
					// deleteAccount.
					param = findParameterByName("accountname");
					if (param != null)
					{
						friendlyName = param.getValue();
					}
					param = findParameterByName("servername");
					if (param != null)
					{
						serverName = param.getValue();
					}
					param = findParameterByName("username");
					if (param != null)
					{
						userName = param.getValue();
					}

					AccountAccessor accessor = AccountAccessor.newInstance(ctxt);
					// Parameters that were not given are passed as null.
					accessor.deleteAccount(accountType, emailAddress, friendlyName, serverName, userName);
				}
				else
				{
					// Any other action string falls through to the base deploy.
					throw new UnsupportedOperationException();
				}
			}
			catch (UnsupportedOperationException e)
			{
				deployHandled = false;
			}
			catch (RevivalException e)
			{
				setError(e.getErrorCode(), e.getMessage());
				deployPackage.deployment.getPluginHost().writeToLog(Log.WARN, e.getMessage());
			}

			if (deployHandled == true)
			{
				setDeployed();
			}
			else
			{
				super.deploy();
			}
		}
	}

	/**
	 * Accepts a rule only if it is non-empty, at least three characters long and contains ':'. It
	 * is then split on ':' and ';', and the rule is rejected if any trimmed piece longer than one
	 * character contains '*'. Examples: "host:80" and "host:80;remote;*;*;*" pass, since each "*"
	 * stands alone. "10.0.*:80" fails on the piece "10.0.*", and "host" fails for lacking ':'. A
	 * rejected rule throws RevivalException, which aborts the list parsing that called it.
	 */
	private void validateFirewallRule(String rule) throws RevivalException
	{
		boolean corruptRule = true;

		//we have to cut off a large number of mal-formed rules at this level, otherwise there's a
		//risk the 'firewall list' file will be corrupt, and hence breaking all kinds of things such
		//as preventing the IMEI from being returned, breaking AirWatch etc.
		//a properly formatted firewall rule is like this:
		//'192.168.117.112:1111;remote;*;*;*' or '192.168.111.111:80' or 'google.com;allow;*;*;80,8080-8100,12345'
		//NOTE: we simply do not support wildcards for exempted firewall items
		//  -> exception: we allow '*' as value of 'application' param of an application firewall rule CMD.
		if (TextUtils.isEmpty(rule) == false)
		{
			if (rule.length() >= 3
					&& rule.indexOf(':') != -1)
			{
				corruptRule = false;

				String[] ruleNodes = rule.split("[:;]");
				for (String node : ruleNodes)
				{
					node = node.trim();
					if (node.length() > 1
							&& node.contains("*") == true)
					{
						corruptRule = true;
						break;
					}
				}
			}
		}

		if (corruptRule == true)
		{
			throw new RevivalException("Malformed firewall rule encountered");
		}
	}
}
