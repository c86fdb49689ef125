/*
 * Plain data holder that a caller fills in and passes to applyConfiguration, with no validation of
 * its own. Integer codes select the action, tunnel type and certificate auth mode, and 0 means
 * unknown in each group.
 */
package se.selmerex.revival.plugin.deployment.vpn;

import java.util.List;

public class VpnSettings {
    /**
     * The unknown default is not CONFIG_TYPE_ADD, so VpnAccessorAES sends it down its delete path.
     */
    public int configType = CONFIG_TYPE_UNKNOWN;
    public int vpnType = VPN_TYPE_UNKNOWN;
    public int authType = AUTH_TYPE_UNKNOWN;
    public String vpnName = "";
    public String hostName = "";
    public String userName = "";
    public String password = "";
    public String l2tpSecret = "";
    public String ipSecPresharedkey = "";
    public String ipSecIdentifier = "";
    public String ocsp = "";
    /**
     * These stay null unless set, and configureVpn copies them into the profile unchanged.
     */
    public List<String> dnsServers = null;
    public List<String> dnsSearchDomains = null;
    public List<String> forwardingRoutes = null;
    public boolean alwaysOn = false;
    public boolean pptpEncryption = true;

    public String clientCertPassword = "";
    public byte[] clientCertData = null;
    public byte[] caCertData = null;
    public byte[] serverCertData = null;

    public static final int CONFIG_TYPE_ADD = 1;
    public static final int CONFIG_TYPE_DELETE = 2;
    public static final int CONFIG_TYPE_UNKNOWN = 0;

    /**
     * ANYCONNECT (1) selects the EnterpriseVpnPolicy path; the codes from 0x100 up all go through
     * VpnAdminProfile and its type-string mapping.
     */
    public static final int VPN_TYPE_ANYCONNECT = 1;
    public static final int VPN_TYPE_PPTP = 0x100;
    public static final int VPN_TYPE_L2TP_IPSEC_PSK = 0x101;
    public static final int VPN_TYPE_L2TP_IPSEC_RSA = 0x102;
    public static final int VPN_TYPE_IPSEC_XAUTH_PSK = 0x103;
    public static final int VPN_TYPE_IPSEC_XAUTH_RSA = 0x104;
    public static final int VPN_TYPE_IPSEC_HYBRID_RSA = 0x105;
    public static final int VPN_TYPE_IPSEC_IKEV2_PSK = 0x106;
    public static final int VPN_TYPE_IPSEC_IKEV2_RSA = 0x107;
    public static final int VPN_TYPE_UNKNOWN = 0;

    public static final int AUTH_TYPE_AUTOMATIC = 1;
    public static final int AUTH_TYPE_MANUAL = 2;
    public static final int AUTH_TYPE_DISABLED = 3;
    public static final int AUTH_TYPE_UNKNOWN = 0;

    /**
     * Stores the PKCS#12 bytes and password together, since both are passed as a pair whenever the
     * bundle is parsed or installed.
     */
    public void setClientCertificate(byte[] data, String password) {
        this.clientCertData = data;
        this.clientCertPassword = password;
    }
}
