// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: a VPN profile.
package android.app.enterprise;

import java.util.List;

public class VpnAdminProfile {
    public String profileName, serverName, userName, userPassword, vpnType, L2TPSecret, IPSecPreSharedKey,
            ipsecIdentifier, IPSecUserCertificate, IPSecCaCertificate, ocspServerUrl;
    public boolean L2TPSecretEnable, PPTPEncryptionEnable;
    public List<String> dnsServers, searchDomains, forwardRoutes;
}
