/*
 * Undoes what the app set up on the device, by removing stored data, registrations and the changes
 * that deployment steps made. wipe first clears app-side stores and identifiers. It then reads the
 * deployment XML into a list of action/uninstall-info pairs, and the wipe helpers use that list to
 * learn which Wi-Fi networks, accounts, files, certificates and wallpaper to remove. Bits in
 * wipeOption pick the groups that run. When the app is device owner, it also lifts its policies
 * and gives up ownership. finalize(int) is a separate call that removes the policy and deployment
 * files when the restriction bit is set.
 */
package se.selmerex.revival.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.Compability;
import se.selmerex.revival.DeviceId;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.event.EventManager;
import se.selmerex.revival.gcm.GcmManager;
import se.selmerex.revival.owner.OwnerInfo;
import se.selmerex.revival.plugin.deployment.certificate.CertificateAccessor;
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor;
import se.selmerex.revival.plugin.deployment.wifi.WifiAccessor;
import se.selmerex.revival.plugin.policyenforcement.PolicyManager;
import se.selmerex.revival.plugin.storage.fileshare.FileShareManager;
import se.selmerex.util.FileSystem;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class SelectiveWipe {
    /**
     * Used for package, account, Wi-Fi, wallpaper and file access throughout, and passed to the
     * helpers.
     */
    protected Context context;

    /**
     * Many log writes check this for null first, so a missing engine skips logging instead of
     * stopping the wipe there.
     */
    Engine engine;

    /**
     * Index of the child node of a package step that holds the action name.
     */
    public static final int ACTION = 0;
    /**
     * Index of the child node of a package step that holds the value used to undo the action, such
     * as an SSID, alias, path or account name.
     */
    public static final int UNINSTALL_INFO = 1;

    /**
     * A package step is recorded only when it has exactly this many child nodes. Text nodes count
     * too, so a step whose two elements are separated by whitespace has more children and is
     * skipped.
     */
    public static final int PACKAGE_STEP_COUNT = 2;

    /**
     * Step action names, matched case-insensitively against the first child's text by
     * getUninstallInfo.
     */
    public static final String COPY = "copy";
    public static final String EXCHANGE = "exchange";
    public static final String INSTALL_CERTIFICATE = "installcertificate";
    public static final String CONFIGURE_VPN = "configurevpn";
    public static final String CONFIGURE_APN = "configureapn";
    public static final String CONFIGURE_WIFI = "configurewifi";
    public static final String INSTALLED_APPS = "install";
    public static final String SET_WALLPAPER = "setwallpaper";
    public static final String PROVISIONING = "provisioning";
    public static final String USER_CERTIFICATE = "enrollwithca";

    public static final boolean KEEP_APP_RELATED_DATA = true;
    public static final boolean REMOVE_APP_RELATED_DATA = false;

    public static final String SAMSUNGAPPS = "com.sec.android.app.samsungapps";
    public static final String YOUTUBE = "com.google.android.youtube";
    public static final String VENDING = "com.android.vending";
    public static final String PHONE = "com.android.phone";
    public static final String BROWSER = "com.android.browser";

    /**
     * Bit flags for wipe. For example, 1 | 2 = 3 removes accounts and Wi-Fi.
     */
    static public final int WIPE_OPTION_ACCOUNTS = 1;
    static public final int WIPE_OPTION_WIFI = 2;
    static public final int WIPE_OPTION_APPS = 4;
    static public final int WIPE_OPTION_RESTRICTION = 8;
    /**
     * Covers the low 16 bits, so the test in wipe succeeds for any of the flags above, including 8
     * alone.
     */
    static public final int WIPE_OPTION_ALL = 0xffff;

    /**
     * Filled only by loadDeploymentXml, and only ever appended to, so loading twice yields
     * duplicate entries. It is empty until the first load.
     */
    private List<XmlContent> xmlContentList;

    /**
     * Protected so that createInstance and subclasses can build instances. Callers outside use
     * createInstance.
     */
    protected SelectiveWipe(Context appContext) {
        context = appContext;
        engine = Engine.getInstance();
        xmlContentList = new ArrayList<>();
    }

    /**
     * The order of checks sets precedence: when both Knox and Xperia for Business are available,
     * the Knox variant is chosen.
     */
    public static SelectiveWipe createInstance(Context context) {
        SelectiveWipe wipe;

        if (Compability.isSamsungKnoxAvailable(context)) {
            wipe = new SelectiveWipeAES(context);
        } else if (Compability.isXperiaForBusinessAvailable()) {
            wipe = new SelectiveWipeXPS(context);
        } else {
            wipe = new SelectiveWipe(context);
        }
        return wipe;
    }

    /**
     * The first part runs for every option value, even 0. The deployment XML must be loaded before
     * the option-dependent steps, because each of them reads xmlContentList through
     * getUninstallInfo.
     */
    public void wipe(int wipeOption) {

        // Removal of all data
        FileShareManager fileShareManager = FileShareManager.getInstance();
        if (fileShareManager != null) {
            fileShareManager.deleteFileShare();
            if (engine != null) {
                engine.writeToRevivalLog(5, "Removed all shared documents", getClass().getSimpleName());
            }

        }

        EventManager eventManager = EventManager.getInstance();
        if (eventManager != null) {
            eventManager.deleteEvents();

        }

        ActionManager actionManager = ActionManager.getInstance(context);
        if (actionManager != null) {
            actionManager.deleteActions();
        }

        // These clear calls run unconditionally and have no guard of their own, so an exception
        // from any of them ends wipe before the deployment data is loaded.
        KioskAccessor.deactivate(this.context);
        DeviceId.clear(this.context);
        OwnerInfo.clear(this.context);
        AndroidEMM.clear(this.context);
        GcmManager.resetRegistrationId(context);

        // Must come before the helpers below. Without it they all see an empty list and remove
        // nothing.
        loadDeploymentXml();

        if ((wipeOption & WIPE_OPTION_WIFI) > 0) {
            wipeOutWiFiInfo();
        }
        if ((wipeOption & WIPE_OPTION_ACCOUNTS) > 0) {
            wipeOutExchangeAccounts();
        }

        // Because of the 0xffff mask, any nonzero low-16-bit option reaches this block, not only
        // WIPE_OPTION_ALL.
        if ((wipeOption & WIPE_OPTION_ALL) > 0) {
            removeWallpaper();
            wipeOutCopiedFiles();

            wipeOutCertificate();
            wipeOutPendingMessages();

            DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
            // The policy-clearing calls below are attempted only when the app is device owner.
            if (deviceAdmin.isRevivalDeviceOwner()) {
                clearChromeRestrictions(deviceAdmin);
                clearAccountManagement(deviceAdmin);
                clearHideApplications(deviceAdmin);
                clearRestrictions(deviceAdmin);
                clearUninstallBlocked(deviceAdmin);
                // Runs last because the calls before it depend on the device-owner state that this
                // call gives up.
                clearDeviceOwner(deviceAdmin);
            }
        }
    }

    private void wipeOutPendingMessages() {
        PendingMessageStore store = new PendingMessageStore(context);
        // Passes null as the argument, which the store receives as its filter for which messages
        // to delete.
        store.deleteAllPendingMessages(null);
    }

    /**
     * Unblocks uninstall for each installed package whose FLAG_SYSTEM bit is clear. The try sits
     * inside the loop, so a failure on one package, such as a null applicationInfo, is logged and
     * the loop moves on to the next.
     */
    private void clearUninstallBlocked(DeviceAdmin deviceAdmin) {
        List<PackageInfo> lstPack = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pi : lstPack) {
            try {
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    deviceAdmin.setUninstallBlocked(pi.packageName, false);
                }
            } catch (Exception e) {
                if (engine != null) {
                    engine.writeToRevivalLog(5, "Uninstall Blocked restrictions Failed " + e.toString(),
                            getClass().getSimpleName());
                }
            }
        }

        if (engine != null) {
            engine.writeToRevivalLog(5, "*** Uninstall Blocked restrictions are clear ***",
                    getClass().getSimpleName());
        }
    }

    /**
     * All calls share one try block, so the first one that throws skips every later restriction as
     * well as the screen-capture and status-bar resets, and only the failure is logged.
     */
    private void clearRestrictions(DeviceAdmin deviceAdmin) {
        try {
            deviceAdmin.clearUserRestriction("no_config_wifi");
            deviceAdmin.clearUserRestriction("no_config_bluetooth");
            deviceAdmin.clearUserRestriction("no_config_vpn");
            deviceAdmin.clearUserRestriction("no_debugging_features");
            deviceAdmin.clearUserRestriction("no_unmute_microphone");
            deviceAdmin.clearUserRestriction("no_outgoing_beam");
            deviceAdmin.clearUserRestriction("no_config_tethering");
            deviceAdmin.clearUserRestriction("no_factory_reset");
            deviceAdmin.clearUserRestriction("no_add_user");
            deviceAdmin.clearUserRestriction("no_control_apps");
            deviceAdmin.clearUserRestriction("no_config_cell_broadcasts");
            deviceAdmin.clearUserRestriction("no_config_credentials");
            deviceAdmin.clearUserRestriction("no_cross_profile_copy_paste");
            deviceAdmin.clearUserRestriction("no_install_apps");
            deviceAdmin.clearUserRestriction("no_install_unknown_sources");
            deviceAdmin.clearUserRestriction("no_modify_accounts");
            deviceAdmin.clearUserRestriction("no_physical_media");
            deviceAdmin.clearUserRestriction("no_config_mobile_networks");
            deviceAdmin.clearUserRestriction("no_network_reset");
            deviceAdmin.clearUserRestriction("no_outgoing_calls");
            deviceAdmin.clearUserRestriction("no_remove_user");
            deviceAdmin.clearUserRestriction("no_safe_boot");
            deviceAdmin.clearUserRestriction("no_share_location");
            deviceAdmin.clearUserRestriction("no_sms");
            deviceAdmin.clearUserRestriction("no_uninstall_apps");
            deviceAdmin.clearUserRestriction("no_usb_file_transfer");
            deviceAdmin.clearUserRestriction("ensure_verify_apps");
            deviceAdmin.clearUserRestriction("no_adjust_volume");
            deviceAdmin.setScreenCaptureDisabled(false);
            deviceAdmin.setStatusBarDisabled(false);
            if (engine != null) {
                engine.writeToRevivalLog(5, "Restrictions have been removed",getClass().getSimpleName());
            }
        } catch (Exception e) {
            if (engine != null) {
                engine.writeToRevivalLog(5, "Clear Restrictions Failed " + e.toString(),
                        getClass().getSimpleName());
            }
        }
    }

    /**
     * Unhides three groups in turn: the Google system list, the hidden-applications list, and
     * every package named in showhideapplications steps.
     */
    private void clearHideApplications(DeviceAdmin deviceAdmin) {
        List<String> googleSystemApplicationsList = Util.getGoogleSystemApplications();
        clearHideApplications(deviceAdmin, googleSystemApplicationsList, "System");
        googleSystemApplicationsList = Util.getHiddenApplicationsList();
        clearHideApplications(deviceAdmin, googleSystemApplicationsList, "Non-System");

        List<String> thirdPartyApps = getUninstallInfo("showhideapplications");
        for (String apps : thirdPartyApps) {
            // Each step's uninstall info is a semicolon-separated list of packages. For example,
            // "a.b;c.d" becomes two packages, and each is unhidden.
            String[] appList = apps.split(";");
            List<String> lApps = new ArrayList<String>(Arrays.asList(appList));
            clearHideApplications(deviceAdmin, lApps, "Third-party");
        }
    }

    /**
     * Each package has its own try, so one failure does not stop the rest. The summary line is
     * written even when some packages failed.
     */
    private void clearHideApplications(DeviceAdmin deviceAdmin, List<String> adminPackageList, String message) {
            for (String pack : adminPackageList) {
				try {
					deviceAdmin.setApplicationHidden(pack, false);
				} catch (Exception e) {
					if (engine != null) {
						engine.writeToRevivalLog(5, "Show Hide Applications " + e.toString(),
								getClass().getSimpleName());
					}
				}
			}
			if (engine != null) {
				engine.writeToRevivalLog(5, message + " Applications have been removed",
						getClass().getSimpleName());
			}
    }

    private void clearChromeRestrictions(DeviceAdmin deviceAdmin) {
        try {
            // Clear the restrictions set on Chrome
            deviceAdmin.setApplicationRestrictions("com.android.chrome", null);
            if (engine != null) {
                engine.writeToRevivalLog(5, "Chrome restrictions have been removed",
                        getClass().getSimpleName());
            }
        } catch (Exception e) {
            if (engine != null) {
                engine.writeToRevivalLog(5, "Clear Chrome Restrictions Fail " + e.toString(),
                        getClass().getSimpleName());
            }
        }
    }

    /**
     * Re-enables account management for a fixed set of account types, then for each type listed in
     * accountmanagement steps. As with clearRestrictions, one exception ends the whole sequence.
     */
    private void clearAccountManagement(DeviceAdmin deviceAdmin) {
        try {
            deviceAdmin.setAccountManagementDisabled("com.facebook.auth.login", false);
            deviceAdmin.setAccountManagementDisabled("com.facebook.messenger", false);
            deviceAdmin.setAccountManagementDisabled("com.linkedin.android", false);
            deviceAdmin.setAccountManagementDisabled("com.twitter.android.auth.login", false);
            deviceAdmin.setAccountManagementDisabled("com.whatsapp", false);
            deviceAdmin.setAccountManagementDisabled("com.viber.voip", false);
            deviceAdmin.setAccountManagementDisabled("com.microsoft.office", false);
            deviceAdmin.setAccountManagementDisabled("com.microsoft.skydrive", false);
            deviceAdmin.setAccountManagementDisabled("com.skype.contacts.sync", false);
            deviceAdmin.setAccountManagementDisabled("com.dropbox.android.account", false);
            deviceAdmin.setAccountManagementDisabled("com.microsoft.office.outlook.USER_ACCOUNT", false);

            List<String> thirdPartyApps = getUninstallInfo("accountmanagement");
            for (String apps : thirdPartyApps) {
                // Entries are semicolon-separated. "x;y" re-enables the two account types x and y.
                String[] appList = apps.split(";");
                List<String> lApps = new ArrayList<String>(Arrays.asList(appList));
                for (String account : lApps) {
                    deviceAdmin.setAccountManagementDisabled(account, false);
                }
            }

            if (engine != null) {
                engine.writeToRevivalLog(5, "Account management restrictions have been removed",
                        getClass().getSimpleName());
            }
        } catch (Exception e) {
            if (engine != null) {
                engine.writeToRevivalLog(5, "Account Management disabled fail " + e.toString(),
                        getClass().getSimpleName());
            }
        }
    }

    private void clearDeviceOwner(DeviceAdmin deviceAdmin) {
        try {
            deviceAdmin.clearDeviceOwnerApp();
            if (engine != null) {
                engine.writeToRevivalLog(5, "Snow has been removed as the Device Owner",getClass().getSimpleName());
            }
        } catch (Exception e) {
            if (engine != null) {
                engine.writeToRevivalLog(5, "Clear Device Owner Fail " + e.toString(),getClass().getSimpleName());
            }
        }
    }

    /**
     * Scans the whole list and compares actions without regard to case, so "ConfigureWiFi" matches
     * CONFIGURE_WIFI. It returns a new list in document order, which is empty when nothing matches
     * or nothing was loaded. Callers may therefore modify the result freely.
     */
    public List<String> getUninstallInfo(String aAction) {
        List<String> uninstallInfoList = new ArrayList<>();
        for (XmlContent xmlContentTemp : xmlContentList) {
            if (xmlContentTemp.action.compareToIgnoreCase(aAction) == 0) {
                uninstallInfoList.add(xmlContentTemp.uninstallInfo);
            }
        }
        return uninstallInfoList;
    }

    /**
     * Each uninstall value is taken as a certificate alias. Aliases from CA-enrollment steps are
     * deleted after installed ones. One exception ends both loops.
     */
    private void wipeOutCertificate() {
        try {
            CertificateAccessor access = CertificateAccessor.newInstance(context);
            List<String> certificateList = getUninstallInfo(INSTALL_CERTIFICATE);

            for (String alias : certificateList) {
                access.deleteCertificate(alias);
            }

            certificateList = getUninstallInfo(USER_CERTIFICATE);
            for (String alias : certificateList) {
                access.deleteCertificate(alias);
            }
        } catch (Exception e) {
            engine.writeToRevivalLog(5, e.getMessage(), getClass().getSimpleName());
        }
    }

    /**
     * Each uninstall value is taken as a file path. Only a delete that returns true is logged. A
     * path that is missing or fails without throwing is passed over silently.
     */
    private void wipeOutCopiedFiles() {
        try {
            List<String> copiedFilesList = getUninstallInfo(COPY);
            for (String filePath : copiedFilesList) {
                if (FileSystem.deleteFile(filePath)) {
                    engine.writeToRevivalLog(5, "Deleted file " + filePath, getClass().getSimpleName());
                }
            }
        } catch (Exception e) {
            engine.writeToRevivalLog(5, "ERROR: Delete File " + e.toString(), getClass().getSimpleName());
        }
    }

    /**
     * Each uninstall value is taken as an SSID and looked up among the configured networks. A
     * lookup that returns null is skipped, so an SSID that was already removed causes no error.
     */
    private void wipeOutWiFiInfo() {
        try {
            List<String> wifiList = getUninstallInfo(CONFIGURE_WIFI);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            for (String ssid : wifiList) {
                WifiConfiguration wificonfig = WifiAccessor.findConfigurationBySSID(wifiManager, ssid);
                if (wificonfig != null) {
                    if (wifiManager.removeNetwork(wificonfig.networkId)) {
                        engine.writeToRevivalLog(5, "Removed WIFI " + ssid, getClass().getSimpleName());
                    }
                }
            }
        } catch (Exception e) {
            engine.writeToRevivalLog(5, "ERROR: Remove WIFI " + e.toString(), getClass().getSimpleName());
        }
    }

    /**
     * Fetches the install entries but does not act on them, and wipe never calls it.
     */
    private void wipeOutInstalledApps() {
        try {
            getUninstallInfo(INSTALLED_APPS);
        } catch (Exception e) {
            engine.writeToRevivalLog(5, "ERROR: Remove apps " + e.toString(), getClass().getSimpleName());
        }
    }

    /**
     * Provisioning entries come first, followed by Exchange entries. Each name is compared with
     * the device's account names without regard to case. Only the first matching account is
     * removed per entry, because of the break. removeAccount is called with no callback, so the
     * result is not awaited.
     */
    private void wipeOutExchangeAccounts() {
        try {
            List<String> exchangeListExchange = getUninstallInfo(EXCHANGE);
            List<String> exchangeListProvisioning = getUninstallInfo(PROVISIONING);

            if (exchangeListExchange.size() > 0) {
                exchangeListProvisioning.addAll(exchangeListExchange);
            }

            AccountManager manager = AccountManager.get(context);
            Account[] accountsList = manager.getAccounts();
            for (String ex : exchangeListProvisioning) {
                for (Account acc : accountsList) {
                    if (acc.name.equalsIgnoreCase(ex)) {
                        manager.removeAccount(acc, null, null);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            engine.writeToRevivalLog(5, "ERROR: Remove Exchange Account: " + e.toString(), getClass().getSimpleName());
        }
    }

    /**
     * The recorded values are not used. Any setwallpaper step at all clears the current wallpaper,
     * and no step leaves it untouched.
     */
    private void removeWallpaper() {
        List<String> wallPaperList = getUninstallInfo(SET_WALLPAPER);
        if (wallPaperList.size() > 0) {
            try {
                WallpaperManager.getInstance(context).clear();
            } catch (IOException e) {
                engine.writeToRevivalLog(5, e.getMessage(), getClass().getSimpleName());
            }

        }
    }

    /**
     * For each child of a packagesteps element, its first child's text becomes the action and its
     * second child's text becomes the uninstall info. Only children with exactly two child nodes
     * count. A child with one or three nodes is ignored.
     */
    private void updatePackageInfoList(NodeList packagesteps) {

        for (int k = 0; k < packagesteps.getLength(); k++) {

            Node packageStepNode = packagesteps.item(k);
            NodeList packageStepList = packageStepNode.getChildNodes();

            if (packageStepList.getLength() == PACKAGE_STEP_COUNT) {
                XmlContent xmlContentItem = new XmlContent(packageStepList.item(ACTION).getTextContent(),
                        packageStepList.item(UNINSTALL_INFO).getTextContent());
                xmlContentList.add(xmlContentItem);
            }
        }
    }

    /**
     * Walks deployments, then every child of those elements, then their package elements, then
     * packagesteps, and hands each packagesteps node list to updatePackageInfoList. When the file
     * is absent, nothing is loaded and nothing is logged.
     */
    public void loadDeploymentXml() {
        Engine myEngine = Engine.getInstance();

        try {
            // Resolved in the app's private files directory, the same name that finalize passes
            // for removal.
            File xmlfile = context.getFileStreamPath("revival.deployment.xml");

            if (xmlfile.exists()) {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Rejects DOCTYPE declarations, which also excludes external entities. A
                    // parser that lacks this feature throws, and parsing continues with only the
                    // setting below.
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Parser does not support the feature
                }
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(xmlfile);
                // Merges adjacent text nodes, so the text read for each step comes back in one
                // piece.
                doc.getDocumentElement().normalize();

                NodeList listofdeployments = doc.getElementsByTagName("deployments");

                for (int s = 0; s < listofdeployments.getLength(); s++) {

                    Node deployments = listofdeployments.item(s);
                    NodeList deploymentList = deployments.getChildNodes();

                    for (int m = 0; m < deploymentList.getLength(); m++) {
                        List listPacakge = Xml.getRequiredElementList(deploymentList.item(m).getChildNodes(),
                                "package");

                        for (int i = 0; i < listPacakge.size(); i++) {
                            // The list items are used directly as node lists for each matching
                            // element.
                            NodeList packageList = (NodeList) listPacakge.get(i);
                            List listPackageSteps = Xml.getRequiredElementList(packageList, "packagesteps");
                            for (int j = 0; j < listPackageSteps.size(); j++) {
                                NodeList packageSteps = (NodeList) listPackageSteps.get(j);
                                if (packageSteps != null) {
                                    updatePackageInfoList(packageSteps);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or structure error ends the load here. Entries added before the error stay
            // in the list, so a wipe can run on partial data.
            myEngine.writeToRevivalLog(5, e.getMessage(), getClass().getSimpleName());
        }
    }

    /**
     * Not Object.finalize, since it takes an int. It acts only when the restriction bit is set.
     * The deployment file is read by loadDeploymentXml, so this is called after wipe if the wipe
     * is to find its entries.
     */
    public void finalize(int wipeOption) {
        if ((wipeOption & WIPE_OPTION_RESTRICTION) > 0) {
            PolicyManager.removeSdmRelatedFiles("revival.policy.xml");
            PolicyManager.removeSdmRelatedFiles("revival.deployment.xml");
        }
    }
}
