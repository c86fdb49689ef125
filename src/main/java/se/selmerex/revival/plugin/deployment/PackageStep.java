/*
 * A deployment step that, once prepared, performs the single action named in `action`, using
 * settings read from the step's named parameters. Preparation either asks the engine to download
 * remotePath into localPath and records the reply id, or queues an internal PrepareNext message
 * carrying the step. deploy runs only on a prepared step that has no error. It dispatches on the
 * action, records what identifies the result in uninstallInfo, and converts any exception into the
 * step's error code plus a logged warning. The step is marked deployed either way. createInstance
 * chooses a vendor subclass when the matching platform is detected.
 */
package se.selmerex.revival.plugin.deployment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RemoteFileCopyInfo;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.pkg.PackageInstallManager;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.revival.plugin.IRevivalPluginHost;
import se.selmerex.revival.plugin.deployment.apn.ApnAccessor;
import se.selmerex.revival.plugin.deployment.apn.ApnSettings;
import se.selmerex.revival.plugin.deployment.certificate.CertificateAccessor;
import se.selmerex.revival.plugin.deployment.certificate.CertificateCacheItem;
import se.selmerex.revival.plugin.deployment.certificate.EnrollWithCA;
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor;
import se.selmerex.revival.plugin.deployment.kiosk.KioskSettings;
import se.selmerex.revival.plugin.deployment.wifi.WifiAccessor;
import se.selmerex.revival.plugin.deployment.wifi.WifiSettings;
import se.selmerex.util.FileSystem;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

/**
 * One step of a package: its file is downloaded through the engine while preparing, its action is done on deploy.
 * Vendor variants (PackageStepAES, PackageStepXPS) hand the actions they don't handle to this class.
 */
public class PackageStep extends DeployBase {
    /**
     * Pairs of parameter name and app package used by restrict when hiding apps. A given parameter
     * value that reads as true hides the package.
     */
    private static final String[][] KNOWN_APPS = {{"facebook", "com.facebook.katana"},
            {"facebookmessenger", "com.facebook.orca"}, {"googlechrome", "com.android.chrome"},
            {"googlemap", "com.google.android.apps.maps"}, {"googlephoto", "com.google.android.apps.photos"},
            {"linkedin", "com.linkedin.android"}, {"skype", "com.skype.raider"}, {"twitter", "com.twitter.android"},
            {"whatsapp", "com.whatsapp"}, {"youtube", "com.google.android.youtube"}};
    /**
     * Pairs of parameter name and account type used by restrict for accounts. A given value that
     * reads as false disables account management for that type.
     */
    private static final String[][] KNOWN_ACCOUNTS = {{"allowgoogle", "com.google"},
            {"allowfacebook", "com.facebook.auth.login"}, {"allowfacebookmessenger", "com.facebook.messenger"},
            {"allowtwitter", "com.twitter.android.auth.login"}, {"allowwhatsapp", "com.whatsapp"},
            {"allowlinkedin", "com.linkedin.android"}, {"allowskype", "com.skype.contacts.sync"},
            {"allowviber", "com.viber.voip"}, {"allowdropbox", "com.dropbox.android.account"},
            {"allowoutlook", "com.microsoft.office.outlook.USER_ACCOUNT"}, {"allowoffice", "com.microsoft.office"},
            {"allowonedrive", "com.microsoft.skydrive"}};

    public String id = null;
    public String action = null;
    public String remotePath = null;
    /**
     * Destination of the download, and the file that the file-based actions read. It must be an
     * existing regular file when deploy runs.
     */
    public String localPath = null;
    public String localSourcePath = null;
    /**
     * Set by deploy to identify what an action did: the package name, certificate alias, SSID, APN
     * id, wallpaper path, or the joined restricted entries. Left untouched for actions that record
     * nothing.
     */
    public String uninstallInfo = null;
    /**
     * Owning package, reached for the deployment's out queue, plugin host and context and for the
     * certificate cache. It must be set before prepare or deploy runs.
     */
    public Package deployPackage = null;

    /**
     * Callback that rewrites each parsed entry; it may throw to reject the whole list.
     */
    public interface OnValueListListener {
        String formatValue(String value) throws RevivalException;
    }

    public interface OnNameValueListListener {
        String formatName(String name, String value) throws RevivalException;

        String formatValue(String name, String value) throws RevivalException;
    }

    public static PackageStep createInstance(final Context context) {
        // The checks run in order, so a device that passes both gets PackageStepAES. A device that
        // passes neither gets this base class.
        if(Compability.isSamsungKnoxAvailable(context)) {
            return new PackageStepAES();
        } else if(Compability.isXperiaForBusinessAvailable()) {
            return new PackageStepXPS();
        }

        return new PackageStep();
    }

    public Package getPackage() {
        return deployPackage;
    }

    public void setPackage(final Package deployPackage) {
        this.deployPackage = deployPackage;
    }

    /**
     * Downloads the step's file through the engine (the reply reaches DeploymentPlugin.processDownloadedFile),
     * or goes straight on when the step has none.
     */
    @Override
    public void prepare() {
        if(TextUtils.isEmpty(remotePath)) {
            postPrepare();
        } else {
            final IRevivalOutQueue outQueue = deployPackage.deployment.getOutQueue();

            // Without an out queue nothing is sent, and postPrepare is not reached from this
            // branch.
            if(outQueue != null) {
                // Creates the parent directory so the engine can write localPath; this requires
                // localPath to have a parent component.
                new File(localPath).getParentFile().mkdirs();
                final int flags = RemoteFileCopyInfo.FLAG_OVERWRITE
                        | (remotePath.matches("(?i)https?://.*") ? RemoteFileCopyInfo.FLAG_EXTERNAL : 0);
                final IRevivalMessage message = outQueue.createMessage();
                message.setVerb("downloadfile");
                message.setDestination(RevivalIdentifier.ENGINE);
                message.setWantReply(true);
                message.setPayload(new RemoteFileCopyInfo(localPath, remotePath, flags), 0, 3);
                // Records the request id so the engine's reply can be matched back to this step.
                setReplyToId(message.getMessageId());
                outQueue.putMessage(message);
            }
        }
    }

    @Override
    public void postPrepare() {
        final IRevivalOutQueue outQueue = deployPackage.deployment.getOutQueue();

        if(outQueue != null) {
            final IRevivalMessage message = outQueue.createMessage();
            message.setVerb("PrepareNext");
            // Addressed to the message's own source, so the message returns to this plugin as an
            // internal, fire-and-forget notification.
            message.setDestination(message.getSource());
            message.setInternalMessage(true);
            message.setWantReply(false);
            message.setPayload(this, 0, 3);
            outQueue.putMessage(message);
        }
    }

    @Override
    public void deploy() {
        // Steps whose preparation did not complete, or that already carry an error, are skipped
        // and not marked deployed.
        if(isPrepared() && getError() == 0) {
            final Context context = deployPackage.deployment.getContext();

            try {
                // A null action throws NullPointerException here, which the catch records as error
                // -1.
                switch(action) {
                    case "copy":
                        uninstallInfo = requireLocalFile();
                        break;
                    case "install":
                    case "installmanagedapp":
                        uninstallInfo = installApp(context);
                        break;
                    case "uninstallmanagedapp":
                        uninstallApp(context);
                        break;
                    case "installcertificate":
                        final RandomAccessFile file = new RandomAccessFile(requireLocalFile(), "r");
                        // The whole certificate file is read into memory; its length is cast to
                        // int for the buffer size.
                        final byte[] data = new byte[(int) file.length()];
                        file.readFully(data);
                        file.close();
                        // The type and password parameters default to empty strings when absent or
                        // empty.
                        uninstallInfo = installCertificate(context, data, stringValue("type", ""), stringValue("password", ""));
                        break;
                    case "enrollwithca":
                        uninstallInfo = enrollWithCA(context);
                        break;
                    case "configurewifi":
                        uninstallInfo = configureWifi(context);
                        break;
                    case "configureapn":
                        uninstallInfo = configureApn(context);
                        break;
                    case "setwallpaper":
                        WallpaperAccessor.newInstance(context).setWallpaper(requireLocalFile());
                        // Records the image path so the wallpaper source can be identified later.
                        uninstallInfo = localPath;
                        break;
                    case "kioskmode":
                        configureKiosk(context);
                        break;
                    case "showhideapplications":
                        uninstallInfo = restrict(context, true);
                        break;
                    case "accountmanagement":
                        uninstallInfo = restrict(context, false);
                        break;
                    default:
                        // Any unknown action lands in the catch below as error -1.
                        throw new RevivalException("Action '" + action + "' not supported on this device", -1);
                }
            } catch(Exception e) {
                // A RevivalException keeps its own error code; any other exception becomes -1. The
                // message is also written to the host log as a warning.
                setError(e instanceof RevivalException ? ((RevivalException) e).getErrorCode() : -1, e.getMessage());
                deployPackage.deployment.getPluginHost().writeToLog(Log.WARN, e.getMessage());
            }

            // Reached after a failed action as well, so the step counts as deployed and its error
            // stays available through getError.
            setDeployed();
        }
    }

    /**
     * Nothing follows deployment for this step.
     */
    @Override
    public void postDeploy() {
    }

    /**
     * One entry a line, trimmed, empty lines skipped (entries themselves may hold ',' ';' ':').
     */
    protected List<String> parseValueList(final String value) {
        // For example, "a\r\n  b \n\n" gives [a, b], and a null value gives an empty list.
        final List<String> values = new ArrayList<String>();

        if(value != null) {
            // Splits on both LF and CRLF line ends.
            for(String entry : value.split("\r?\n")) {
                entry = entry.trim();

                if(!entry.isEmpty()) {
                    values.add(entry);
                }
            }
        }

        return values;
    }

    protected List<String> parseValueList(final String value, final OnValueListListener listener) throws RevivalException {
        final List<String> values = parseValueList(value);

        for(int i = 0; i < values.size(); i++) {
            // Each entry is replaced in place by the listener's result; an exception from the
            // listener aborts the whole parse.
            values.set(i, listener.formatValue(values.get(i)));
        }

        return values;
    }

    /**
     * Lines of "name=value" (value optional) → {formatName, formatValue} pairs.
     */
    protected List<String[]> parseNameValueList(final String value, final OnNameValueListListener listener) throws RevivalException {
        final List<String[]> pairs = new ArrayList<String[]>();

        for(String entry : parseValueList(value)) {
            final int separator = entry.indexOf('=');
            // Only the first '=' splits the entry. "ssid = Office" gives name "ssid" and value
            // "Office"; "a=b=c" gives value "b=c"; "guest" gives name "guest" and value "".
            final String name = separator == -1 ? entry : entry.substring(0, separator).trim();
            final String val = separator == -1 ? "" : entry.substring(separator + 1).trim();
            pairs.add(new String[] {listener.formatName(name, val), listener.formatValue(name, val)});
        }

        return pairs;
    }

    protected void valueListToPolicyElement(final String name, final StringBuilder xml) {
        final DeployParameter param = findParameterByName(name);

        // An absent parameter leaves xml unchanged. A present but empty parameter still appends a
        // policy element with an empty value.
        if(param != null) {
            valueListToPolicyElement(name, xml, parseValueList(param.getValue()));
        }
    }

    protected void valueListToPolicyElement(final String name, final StringBuilder xml, final List<String> values) {
        xml.append("<policy><name>").append(name).append("</name><value>");
        // The entries are joined with ',' before Xml.convertXmlEntities, so [a, b] becomes the
        // value "a,b".
        xml.append(Xml.convertXmlEntities(TextUtils.join(",", values))).append("</value></policy>");
    }

    /**
     * Blocks for up to 30 seconds waiting for the policy enforcement reply. It returns normally
     * only when the reply's result is 1; otherwise it throws a RevivalException.
     */
    protected void forwardToPolicyEnforcement(final String verb, final String xmlPayload, final String what) throws RevivalException {
        final IRevivalPluginHost pluginHost = deployPackage.deployment.getPluginHost();
        IRevivalMessage message = pluginHost.getOutQueue().createMessage();
        message.setVerb(verb);
        message.setDestination(RevivalIdentifier.POLICY_ENFORCEMENT);
        message.setRetryCount(0);
        message.setWantReply(true);
        message.setInternalMessage(true);
        message.setPayload(xmlPayload, -1, 0);
        pluginHost.getOutQueue().putMessageToWaitForReply(message);
        message = pluginHost.waitForReplyMessage(message.getMessageId(), 30000L);

        if(message == null || message.getMessageResult() != 1) {
            // The reason is "No reply" when the wait timed out, the message of the Exception
            // payload when the payload format is 3, and "Unknown error" otherwise.
            final String reason = message == null ? "No reply" : message.getPayloadFormat() == 3 ? ((Exception) message.getPayload()).getMessage() : "Unknown error";
            throw new RevivalException("Failed to apply " + what + ": " + reason, -1);
        }
    }

    private String stringValue(final String name, final String defaultValue) {
        final DeployParameter param = findParameterByName(name);
        // Absent and empty parameters are treated alike: both give defaultValue.
        return param != null && !param.isValueEmpty() ? param.getValue() : defaultValue;
    }

    private int integerValue(final String name, final int defaultValue) {
        final DeployParameter param = findParameterByName(name);
        // A present but non-numeric value gives 0, not defaultValue, because getValueAsInteger
        // returns 0 when parsing fails.
        return param != null && !param.isValueEmpty() ? param.getValueAsInteger() : defaultValue;
    }

    private boolean booleanValue(final String name, final boolean defaultValue) {
        // An absent or empty parameter reaches Util as null, with defaultValue as the fallback.
        return Util.booleanFromString(stringValue(name, null), defaultValue);
    }

    private String requireLocalFile() throws RevivalException {
        // isFile() also rejects a directory, so only a regular file at localPath passes.
        if(TextUtils.isEmpty(localPath) || !new File(localPath).isFile()) {
            throw new RevivalException("File '" + localPath + "' not found", -1);
        }

        return localPath;
    }

    private CertificateCacheItem cachedCertificate(final String name) {
        final String key = stringValue(name, null);
        // The parameter holds the name under which an earlier installcertificate step cached the
        // certificate. It returns null when the parameter is absent.
        return key == null ? null : (CertificateCacheItem) deployPackage.getCache().find(key, PackageCache.ITEMTYPE_CERTIFICATE);
    }

    private String installApp(final Context context) throws RevivalException {
        // Checks support before touching the file, so unsupported devices fail with this message
        // even when the APK is missing.
        if(!PackageInstallManager.IsSupported(context)) {
            throw new RevivalException("Silent app installation not supported on this device", -1);
        }

        final String apk = requireLocalFile();
        // Parses the APK to learn its package name; null means the file is not an application
        // package.
        final PackageInfo info = Util.getPackageInfoFromApkFile(context, apk);

        if(info == null) {
            throw new RevivalException("'" + apk + "' is not an application package", -1);
        }

        // Installs first because the remaining steps act on the installed package. The APK is
        // deleted last, after the installer has used it.
        PackageInstallManager.installApp(context, apk, info.packageName, stringValue("appname", ""), booleanValue("installonsdcard", false), booleanValue("addtohome", false));

        // removable defaults to true, so only an explicit false blocks uninstalling.
        if(!booleanValue("removable", true)) {
            DeviceAdminCreator.newInstance(context).setUninstallBlocked(info.packageName, true);
        }
        if(booleanValue("autostart", false)) {
            Util.launchMainActivity(context, info.packageName);
        }
        if(booleanValue("delete", false)) {
            FileSystem.deleteFile(apk);
        }

        return info.packageName;
    }

    private void uninstallApp(final Context context) throws RevivalException {
        final String application = stringValue("application", null);

        if(!PackageInstallManager.IsSupported(context)) {
            throw new RevivalException("Silent app removal not supported on this device", -1);
        }
        if(application == null) {
            throw new RevivalException("Mandatory package name not specified", -1);
        }

        // Clears any uninstall block first, such as one set by an install step with removable
        // false, since the platform refuses to remove a blocked package.
        DeviceAdminCreator.newInstance(context).setUninstallBlocked(application, false);
        PackageInstallManager.uninstallApp(context, application);
    }

    /**
     * Installs the certificate and keeps it in the package cache under its name for later steps.
     * @return the alias it was installed under
     */
    private String installCertificate(final Context context, final byte[] data, final String type, final String password) throws RevivalException {
        final String name = stringValue("name", null);

        if(name == null) {
            throw new RevivalException("Certificate name must be supplied", -1);
        }

        // The alias defaults to the certificate name; usage defaults to -1 when absent.
        final String alias = stringValue("alias", name);
        final int usage = integerValue("usage", -1);
        // Lowercasing the type lets "P12" and "p12" be treated alike, both for installing and in
        // the cache.
        CertificateAccessor.newInstance(context).installCertificate(data, type.toLowerCase(), alias, password, booleanValue("showpassword", false), usage);
        // Cached under the name, which is the key that later wifi steps look up through their
        // cacertificate and clientcertificate parameters.
        deployPackage.getCache().add(new CertificateCacheItem(name, alias, password, type.toLowerCase(), data, usage));
        return alias;
    }

    /**
     * Sends the enrollment request to the deployment source and installs the certificate it answers with.
     */
    private String enrollWithCA(final Context context) throws RevivalException {
        // The same password protects the generated request and opens the returned p12 below.
        final String password = stringValue("pkcs12password", "");
        final EnrollWithCA request = EnrollWithCA.createRequest(stringValue("enrollmenttype", null), stringValue("url", null),
                stringValue("caident", null), stringValue("subject", null), stringValue("subjectaltname", null),
                stringValue("challenge", null), integerValue("keysize", 2048), booleanValue("digitalsignature", false),
                booleanValue("keyencipherment", false), password);
        final IRevivalPluginHost pluginHost = deployPackage.deployment.getPluginHost();
        IRevivalMessage message = pluginHost.getOutQueue().createMessage();
        message.setVerb("enrollwithca");
        // Sent to the deployment source rather than the engine; the wait below allows up to 60
        // seconds.
        message.setDestination(deployPackage.deployment.deploymentSource);
        message.setWantReply(true);
        message.setPayload(request.toXml(), -1, 0);
        pluginHost.getOutQueue().putMessageToWaitForReply(message);
        message = pluginHost.waitForReplyMessage(message.getMessageId(), 60000L);

        if(message == null) {
            throw new RevivalException("No certificate enrollment response received", -1);
        }

        // The reply payload is turned into text and then into certificate bytes, which are
        // installed as "p12". installCertificate still requires this step's name parameter.
        return installCertificate(context, request.processResponse(String.valueOf(message.getPayload())), "p12", password);
    }

    private String configureWifi(final Context context) throws RevivalException {
        final WifiSettings settings = new WifiSettings();
        // Each setting keeps its WifiSettings default when its parameter is absent or empty. The
        // config type falls back to CONFIG_TYPE_ADD.
        settings.configType = integerValue("configtype", WifiSettings.CONFIG_TYPE_ADD);
        settings.ssid = stringValue("ssid", settings.ssid);
        settings.securityType = integerValue("securitytype", settings.securityType);
        settings.password = stringValue("password", settings.password);
        settings.hidden = booleanValue("hidden", settings.hidden);
        settings.eapType = integerValue("eaptype", settings.eapType);
        settings.authType = integerValue("authtype", settings.authType);
        settings.username = stringValue("username", settings.username);
        settings.anonymousUsername = stringValue("anonymoususername", settings.anonymousUsername);
        settings.proxyHost = stringValue("proxyhost", settings.proxyHost);
        settings.proxyPort = integerValue("proxyport", settings.proxyPort);
        // Proxy bypass entries are one host per line; an absent parameter gives an empty list, not
        // the default.
        settings.proxyBypass = parseValueList(stringValue("proxybypass", null));
        settings.enableNetwork = booleanValue("enablenetwork", settings.enableNetwork);
        settings.leaveWifiOn = booleanValue("leavewifion", settings.leaveWifiOn);
        // Certificates come only from the package cache, so the installcertificate step with the
        // matching name must have run earlier in the same package.
        CertificateCacheItem certificate = cachedCertificate("cacertificate");

        if(certificate != null) {
            settings.caCertificateAlias = certificate.getAlias();
            settings.caCertificateData = certificate.getData();
        }

        certificate = cachedCertificate("clientcertificate");

        if(certificate != null) {
            settings.clientCertificateAlias = certificate.getAlias();
            // A missing client certificate password is passed on as "".
            settings.clientCertificatePassword = certificate.getPassword() == null ? "" : certificate.getPassword();
            settings.clientCertificateData = certificate.getData();
        }

        WifiAccessor.newInstance(context).applyConfiguration(settings);
        // Records the SSID so the network can be identified later.
        return settings.ssid;
    }

    private String configureApn(final Context context) throws RevivalException {
        final ApnSettings settings = new ApnSettings();
        settings.configType = integerValue("configtype", ApnSettings.CONFIG_TYPE_ADD);
        settings.name = stringValue("name", settings.name);
        settings.apn = stringValue("apn", settings.apn);
        settings.proxy = stringValue("proxy", settings.proxy);
        settings.port = stringValue("port", settings.port);
        settings.userName = stringValue("username", settings.userName);
        settings.password = stringValue("password", settings.password);
        settings.server = stringValue("server", settings.server);
        settings.mmsc = stringValue("mmsc", settings.mmsc);
        settings.mmsProxy = stringValue("mmsproxy", settings.mmsProxy);
        settings.mmsPort = stringValue("mmsport", settings.mmsPort);
        settings.mcc = stringValue("mcc", settings.mcc);
        settings.mnc = stringValue("mnc", settings.mnc);
        settings.operator = stringValue("operator", settings.operator);
        settings.apnTypeCustom = stringValue("apntypecustom", settings.apnTypeCustom);
        settings.authType = integerValue("authtype", settings.authType);
        settings.apnType = integerValue("apntype", settings.apnType);
        settings.useAsDefault = booleanValue("useasdefault", settings.useAsDefault);
        final ApnAccessor accessor = ApnAccessor.newInstance(context);
        accessor.applyConfiguration(settings);
        // The APN id is looked up by name after applying the configuration and recorded as text.
        return String.valueOf(accessor.getApnIdFromName(settings.name));
    }

    private void configureKiosk(final Context context) throws RevivalException {
        final KioskSettings settings = new KioskSettings();
        final String logo = stringValue("logoimage", null);
        settings.configType = integerValue("configtype", settings.configType);
        settings.allowedApps = parseValueList(stringValue("allowedapps", null));
        settings.kioskApp = stringValue("kioskapp", settings.kioskApp);
        // Colors fall back to the app's own resource colors, which are passed to Util as defaults.
        settings.backgroundColor = Util.parseColor(stringValue("backgroundcolor", null), ResourceLocator.color.getColor(context, "snow_background"));
        settings.textColor = Util.parseColor(stringValue("textcolor", null), ResourceLocator.color.getColor(context, "snow_text_primary"));
        // The logo parameter is Base64 text; when absent, settings.logoImage is null.
        settings.logoImage = logo == null ? null : Util.decodeBase64(logo);
        settings.allowConfigWifi = booleanValue("allowconfigwifi", settings.allowConfigWifi);
        settings.allowConfigDateTime = booleanValue("allowconfigdatetime", settings.allowConfigDateTime);
        settings.stayAwake = booleanValue("stayawake", settings.stayAwake);
        KioskAccessor.newInstance(context, 1, false).applyConfiguration(settings);
    }

    /**
     * Hides apps (apps) or blocks account management of account types: each well-known entry whose parameter is
     * given (apps: true hides, accounts: "allow…" false blocks), then the listed ones (blacklist / blockotheraccounts
     * restricted, whitelist / allowotheraccounts released); this app is never hidden.
     * @return the hidden packages or blocked account types, ';'-joined
     */
    private String restrict(final Context context, final boolean apps) {
        final DeviceAdmin admin = DeviceAdminCreator.newInstance(context);
        // LinkedHashMap keeps insertion order and lets a later source overwrite an earlier value
        // for the same key. Known entries go in first, then the restrict list, then the release
        // list, so a name on the release list ends up released.
        final Map<String, Boolean> changes = new LinkedHashMap<String, Boolean>();
        final List<String> restricted = new ArrayList<String>();

        for(String[] entry : apps ? KNOWN_APPS : KNOWN_ACCOUNTS) {
            final String value = stringValue(entry[0], null);

            if(value != null) {
                // For apps, a value of true maps to true (hide). For accounts the comparison
                // flips: false maps to true (disable) and true maps to false (re-enable).
                changes.put(entry[1], Util.booleanFromString(value, false) == apps);
            }
        }
        for(String name : parseValueList(stringValue(apps ? "blacklist" : "blockotheraccounts", null))) {
            changes.put(name, true);
        }
        for(String name : parseValueList(stringValue(apps ? "whitelist" : "allowotheraccounts", null))) {
            changes.put(name, false);
        }

        // The removal runs after every source has been merged, so no list can put this app's own
        // package into the changes.
        changes.remove(context.getPackageName());

        for(Map.Entry<String, Boolean> change : changes.entrySet()) {
            if(apps) {
                // The platform's success result is not checked; the entry is recorded below
                // regardless.
                admin.setApplicationHidden(change.getKey(), change.getValue());
            } else {
                admin.setAccountManagementDisabled(change.getKey(), change.getValue());
            }
            // Only entries set to true are recorded. For example, hiding a and b and releasing c
            // gives "a;b".
            if(change.getValue()) {
                restricted.add(change.getKey());
            }
        }

        return TextUtils.join(";", restricted);
    }
}
