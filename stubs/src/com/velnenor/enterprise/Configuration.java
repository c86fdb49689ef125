// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: accounts, VPN
// configurations, certificates and silent (un)installs of a plain device, kept in the app's preferences. A silent
// install records the APK's package; the observer is called before the call returns.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Configuration extends Store {
    public Configuration(Context context) { super(context); }

    private void add(String key, String value) {
        Set<String> values = set(key);
        values.add(value);
        put(key, values);
    }

    private boolean remove(String key, String value) {
        Set<String> values = set(key);
        boolean removed = values.remove(value);
        put(key, values);
        return removed;
    }

    public void addEasAccount(ComponentName admin, String name, String emailAddress, String userId, String password,
            String domain, String server, int port, String security, boolean acceptAllCertificates,
            String certificateAlias, boolean syncEmail, boolean syncContacts, boolean syncCalendar) {
        add("easAccounts", emailAddress);
        if (syncEmail) add("easSynced", emailAddress);
    }

    public void removeEmailAccount(ComponentName admin, String emailAddress) { remove("easAccounts", emailAddress); }

    public void addVpnConfigurationPptp(ComponentName admin, String name, String server, boolean mppe,
            String dnsSearchDomains, String dnsServers, String routes, String userName, String password) {
        add("vpns", name);
    }

    public void addVpnConfigurationL2tpIpsecPsk(ComponentName admin, String name, String server, String l2tpSecret,
            String ipsecIdentifier, String ipsecSecret, String dnsSearchDomains, String dnsServers, String routes,
            String userName, String password) { add("vpns", name); }

    public void addVpnConfigurationL2tpIpsecRsa(ComponentName admin, String name, String server, String l2tpSecret,
            String userCertificateAlias, String caCertificate, String serverCertificateAlias, String dnsSearchDomains,
            String dnsServers, String routes, String userName, String password) { add("vpns", name); }

    public void addVpnConfigurationIpsecXauthPsk(ComponentName admin, String name, String server,
            String ipsecIdentifier, String ipsecSecret, String dnsSearchDomains, String dnsServers, String routes,
            String userName, String password) { add("vpns", name); }

    public void addVpnConfigurationIpsecXauthRsa(ComponentName admin, String name, String server,
            String userCertificateAlias, String caCertificate, String serverCertificateAlias, String dnsSearchDomains,
            String dnsServers, String routes, String userName, String password) { add("vpns", name); }

    public void addVpnConfigurationIpsecHybridRsa(ComponentName admin, String name, String server,
            String caCertificate, String serverCertificate, String dnsSearchDomains, String dnsServers, String routes,
            String userName, String password) { add("vpns", name); }

    public boolean removeVpnConfiguration(ComponentName admin, String name) { return remove("vpns", name); }
    public List<String> getVpnConfigurationNames() { return new ArrayList<>(set("vpns")); }

    public int installCertFromDer(ComponentName admin, byte[] certificate, int usage, boolean privateUse,
            CertPath certificatePath) {
        try {
            X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            add("certs0/" + usage, ca.getSubjectX500Principal().getName());
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int installCertFromPkcs12(ComponentName admin, byte[] pkcs12, String alias, String password, int usage,
            boolean privateUse, CertPath certificatePath) {
        try {
            KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(pkcs12), password.toCharArray());
        } catch (Exception e) {
            return -1;
        }
        add("certs1/" + usage, alias);
        add("certs2/" + usage, alias);
        return 0;
    }

    public List<String> listCertificates(int type, int usage) {
        return new ArrayList<>(set("certs" + type + "/" + usage));
    }

    public boolean removeCertificate(ComponentName admin, int type, int usage, String alias) {
        return remove("certs" + type + "/" + usage, alias);
    }

    public int installPackage(ComponentName admin, boolean autoConfirm, Uri apk, InstallObserver observer,
            CertPath certificatePath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) {
            return -2;
        }
        add("installed", info.packageName);
        if (observer != null) {
            observer.onPackageInstalled(info.packageName, 0, "");
        }
        return 0;
    }

    public int uninstallPackage(ComponentName admin, boolean autoConfirm, String packageName, boolean dataAndCache,
            UninstallObserver observer, CertPath certificatePath) {
        int result = remove("installed", packageName) || isInstalled(packageName) ? 0 : -2;
        if (observer != null) {
            observer.onPackageDeleted(packageName, result, result == 0 ? "" : "not installed");
        }
        return result;
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
