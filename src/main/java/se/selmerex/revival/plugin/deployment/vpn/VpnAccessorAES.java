/*
 * Applies a VpnSettings request through the EnterpriseDeviceManager obtained from the Context.
 * applyConfiguration checks the SDK level and required fields, then routes the request.
 * VPN_TYPE_ANYCONNECT goes to configureEnterpriseVpn, which edits connections in
 * EnterpriseVpnPolicy. Every other type goes to configureVpn, which installs certificates through
 * SecurityPolicy and then builds a VpnAdminProfile for VpnPolicy. Both branches add or replace, or
 * else delete, depending on configType, and signal failures by throwing RevivalException;
 * isVpnProfileInstalled is the name lookup configureVpn uses before adding and after deleting.
 */
package se.selmerex.revival.plugin.deployment.vpn;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseVpnConnection;
import android.app.enterprise.EnterpriseVpnPolicy;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.VpnAdminProfile;
import android.app.enterprise.VpnPolicy;
import android.content.Context;
import android.text.TextUtils;

import java.security.cert.X509Certificate;

import se.selmerex.revival.RevivalException;
import se.selmerex.util.Certificate;
import se.selmerex.util.SamsungKnox;

/**
 * Package-private, so code outside this package reaches it only through VpnAccessor.newInstance.
 */
class VpnAccessorAES extends VpnAccessor {


    protected VpnAccessorAES(Context context) {
        super(context);
    }

    @Override
    public void applyConfiguration(VpnSettings settings) throws RevivalException {
        // Rejects devices below ENTERPRISE_SDK_VERSION_2 before any policy object is touched, so
        // neither branch needs its own base version check; always-on later needs version 5 and is
        // checked separately.
        if(!SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_2")) {
            throw new RevivalException("VPN configuration not supported. Too old SDK");
        }
        // vpnName is the lookup key in both branches; hostName is required only for the anyconnect
        // branch, while configureVpn copies it without a check.
        if(settings.vpnName == null || settings.vpnName.length() == 0) {
            throw new RevivalException("VPN name must be provided");
        }
        if(settings.vpnType == VpnSettings.VPN_TYPE_ANYCONNECT) {
            if(settings.hostName == null || settings.hostName.length() == 0) {
                throw new RevivalException("VPN host name must be provided");
            }
            configureEnterpriseVpn(settings);
        } else {
            configureVpn(settings);
        }
    }

    /**
     * The lookup by type "anyconnect" and name happens first and decides both add-versus-update
     * and whether a delete can proceed; any configType other than CONFIG_TYPE_ADD, including
     * CONFIG_TYPE_UNKNOWN, takes the delete path.
     */
    private void configureEnterpriseVpn(VpnSettings settings) throws RevivalException {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
        EnterpriseVpnPolicy policy = edm.getEnterpriseVpnPolicy();
        boolean update = false;
        EnterpriseVpnConnection connection = policy.getEnterpriseVpnConnection("anyconnect", settings.vpnName);
        if(settings.configType == VpnSettings.CONFIG_TYPE_ADD) {
            if(connection != null) {
                // An existing connection object is edited in place and saved under its current
                // name instead of being created again.
                update = true;
            } else {
                connection = new EnterpriseVpnConnection();
            }
            connection.name = settings.vpnName;
            connection.host = settings.hostName;
            connection.type = "anyconnect";
            String certAuth;

            // AUTH_TYPE_AUTOMATIC maps to Automatic and AUTH_TYPE_MANUAL to Manual; anything else,
            // including AUTH_TYPE_UNKNOWN (0) and AUTH_TYPE_DISABLED, maps to Disabled.
            if(settings.authType == VpnSettings.AUTH_TYPE_AUTOMATIC) {
                certAuth = "Automatic";
            } else if(settings.authType == VpnSettings.AUTH_TYPE_MANUAL) {
                certAuth = "Manual";
            } else {
                certAuth = "Disabled";
            }
            connection.setCertAuthMode(certAuth);

            // Client certificate data is used only in Manual mode; in Automatic or Disabled mode
            // clientCertData is ignored even when present.
            if(certAuth.equals("Manual") && settings.clientCertData != null && settings.clientCertData.length > 0) {
                // Install client certificate
                Certificate.CertificateKeyPair pair = Certificate.fromPKCS12ByteArray(settings.clientCertData, settings.clientCertPassword);
                // Common name and SHA-1 fingerprint come from the first certificate in the PKCS#12
                // bundle; if parsing returns null those fields stay as they were, but the raw
                // bundle is still installed below.
                if(pair != null) {
                    X509Certificate cert = pair.getCertificates()[0];
                    connection.certCommonName = Certificate.getCommonName(cert);
                    connection.certHash = Certificate.getSHA1Fingerprint(cert);
                }
                if(!policy.installClientCertificate("anyconnect", settings.clientCertData, settings.clientCertPassword)) {
                    throw new RevivalException("Failed to install VPN client certificate");
                }
            }
            // Updates pass the current name as the second argument and creates pass null,
            // following the update flag set from the earlier lookup.
            if(update) {
                if(!policy.setEnterpriseVpnConnection(connection, settings.vpnName)) {
                    throw new RevivalException("Failed to update VPN connection'" + settings.vpnName + "'.");
                }
            } else {
                if(!policy.setEnterpriseVpnConnection(connection, null)) {
                    throw new RevivalException("Failed to create VPN connection'" + settings.vpnName + "'.");
                }
            }
        } else {
            // Deleting a connection the lookup did not find is an error, not a no-op.
            if(connection != null) {
                if(!policy.removeEnterpriseVpnConnection("anyconnect", settings.vpnName)) {
                    throw new RevivalException("Failed to delete VPN connection");
                }
            } else {
                throw new RevivalException("Failed to delete VPN connection: '" + settings.vpnName + "' not found");
            }
        }
    }

    /**
     * Handles every type except anyconnect. Credential storage is checked first because
     * certificates are installed into it before the profile is created. An existing profile with
     * the same name is deleted only after type validation and all certificate installs succeed, so
     * a failure in those steps leaves the old profile in place.
     */
    private void configureVpn(VpnSettings settings) throws RevivalException {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
        VpnPolicy policy = edm.getVpnPolicy();
        SecurityPolicy s = edm.getSecurityPolicy();
        int credstorageStatus = s.getCredentialStorageStatus();
        // Only status 1 continues with no action; status 3 aborts with the passcode message, and
        // any other status calls unlockCredentialStorage before continuing.
        if(credstorageStatus != 1) {
            if(credstorageStatus == 3) {
                throw new RevivalException("A passcode must be present on the device to install VPN profiles");
            } else {
                s.unlockCredentialStorage("");
            }
        }
        // Looked up once before branching; the add path uses it to decide whether to delete first,
        // and the delete path fails early when it is false.
        boolean profileExists = isVpnProfileInstalled(policy, settings.vpnName);
        if(settings.configType == VpnSettings.CONFIG_TYPE_ADD) {
            VpnAdminProfile profile = new VpnAdminProfile();
            profile.profileName = settings.vpnName;
            profile.serverName = settings.hostName;
            profile.userName = settings.userName;
            profile.userPassword = settings.password;
            String type = null;
            // Codes without a case here, such as VPN_TYPE_UNKNOWN, leave type null and are
            // rejected below; VPN_TYPE_L2TP_IPSEC_RSA maps to the string L2TP_IPSEC, not an _RSA
            // variant.
            switch(settings.vpnType) {
                case VpnSettings.VPN_TYPE_IPSEC_HYBRID_RSA:
                    type = "IPSEC_HYBRID_RSA";
                    break;
                case VpnSettings.VPN_TYPE_IPSEC_IKEV2_PSK:
                    type = "IPSEC_IKEV2_PSK";
                    break;
                case VpnSettings.VPN_TYPE_IPSEC_IKEV2_RSA:
                    type = "IPSEC_IKEV2_RSA";
                    break;
                case VpnSettings.VPN_TYPE_IPSEC_XAUTH_PSK:
                    type = "IPSEC_XAUTH_PSK";
                    break;
                case VpnSettings.VPN_TYPE_IPSEC_XAUTH_RSA:
                    type = "IPSEC_XAUTH_RSA";
                    break;
                case VpnSettings.VPN_TYPE_L2TP_IPSEC_PSK:
                    type = "L2TP_IPSEC_PSK";
                    break;
                case VpnSettings.VPN_TYPE_L2TP_IPSEC_RSA:
                    type = "L2TP_IPSEC";
                    break;
                case VpnSettings.VPN_TYPE_PPTP:
                    type = "PPTP";
                    break;
            }
            if(type == null) {
                throw new RevivalException("Invalid or empty VPN type");
            }
            profile.vpnType = type;
            // The L2TP secret flag is set only for a non-empty secret, so the VpnSettings default
            // of an empty string gives L2TPSecretEnable false.
            if(!TextUtils.isEmpty(settings.l2tpSecret)) {
                profile.L2TPSecretEnable = true;
                profile.L2TPSecret = settings.l2tpSecret;
            } else {
                profile.L2TPSecretEnable = false;
            }
            profile.PPTPEncryptionEnable = settings.pptpEncryption;

            // Empty optional strings are skipped, leaving the profile's own field values in place
            // instead of overwriting them.
            if(!TextUtils.isEmpty(settings.ipSecPresharedkey)) {
                profile.IPSecPreSharedKey = settings.ipSecPresharedkey;
            }
            if(!TextUtils.isEmpty(settings.ipSecIdentifier)) {
                profile.ipsecIdentifier = settings.ipSecIdentifier;
            }
            // Install client and CA certificates
            if(settings.clientCertData != null && settings.clientCertData.length > 0) {
                // The PKCS#12 bundle is installed under its first certificate's common name, and
                // the profile then refers to that certificate by the same name.
                Certificate.CertificateKeyPair pair = Certificate.fromPKCS12ByteArray(settings.clientCertData, settings.clientCertPassword);
                X509Certificate c = pair.getCertificates()[0];
                String name = Certificate.getCommonName(c);
                if(!s.installCertificate("PKCS12", settings.clientCertData, name, settings.clientCertPassword)) {
                    throw new RevivalException("Failed to install user certificate '" + name + "'");
                } else {
                    profile.IPSecUserCertificate = name;
                }
            }
            // The CA certificate is parsed as X.509 and installed as type CERT, also named by its
            // common name, which the profile then references.
            if(settings.caCertData != null && settings.caCertData.length > 0) {
                X509Certificate c = Certificate.fromX509ByteArray(settings.caCertData);
                String name = Certificate.getCommonName(c);
                if(!s.installCertificate("CERT", settings.caCertData, name, "")) {
                    throw new RevivalException("Failed to install CA certificate '" + name + "'");
                } else {
                    profile.IPSecCaCertificate = name;
                }
            }
            // These lists are copied as given; each is null unless the caller set it.
            profile.dnsServers = settings.dnsServers;
            profile.searchDomains = settings.dnsSearchDomains;
            profile.forwardRoutes = settings.forwardingRoutes;
            if(!TextUtils.isEmpty(settings.ocsp)) {
                profile.ocspServerUrl = settings.ocsp;
            }
            // Replacement is delete-then-create, and on this path only createProfile's result
            // decides success.
            if(profileExists) {
                policy.deleteProfile(settings.vpnName);
            }
            if(!policy.createProfile(profile)) {
                throw new RevivalException("Failed to create VPN profile '" + settings.vpnName + "'");
            }
            // Below ENTERPRISE_SDK_VERSION_5 the alwaysOn request is skipped without an exception,
            // and the profile stays created.
            if(settings.alwaysOn) {
                if(SamsungKnox.querySupportedSdkVersion("ENTERPRISE_SDK_VERSION_5")) {
                    policy.setAlwaysOnProfile(profile.profileName);
                }
            }
        } else {
            // Success is confirmed by listing profiles again and checking that the name is gone,
            // not by deleteProfile's return value.
            if(profileExists) {
                policy.deleteProfile(settings.vpnName);
                if (isVpnProfileInstalled(policy, settings.vpnName)) {
                    throw new RevivalException("Failed to delete VPN profile '" + settings.vpnName + "'");
                }
            } else {
                throw new RevivalException("VPN profile '" + settings.vpnName + "' does not exist");
            }
        }
    }

    /**
     * Exact, case-sensitive match against getVpnList; a null or empty list, or a null name, yields
     * false.
     */
    private boolean isVpnProfileInstalled(VpnPolicy policy, String name) {
        boolean result = false;
        String[] vpns = policy.getVpnList();
        if(vpns != null && vpns.length > 0) {
            for(String vpn : vpns) {
                if (vpn.equals(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
