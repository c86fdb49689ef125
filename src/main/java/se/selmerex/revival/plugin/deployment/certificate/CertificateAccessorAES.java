/*
 * Installs and removes certificates through the SecurityPolicy obtained from the
 * "enterprise_policy" system service. Each method fetches the policy fresh on every call and does
 * nothing unless getCredentialStorageStatus returns 1. Installation reuses the base class's
 * verifyCertificate check and then passes the raw bytes to the policy. Deletion first looks up the
 * alias among installed user and CA certificates to learn which type to remove.
 */
package se.selmerex.revival.plugin.deployment.certificate;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;

import java.util.List;

import se.selmerex.revival.RevivalException;

/**
 * Manages certificates on the Knox device
 *
 */
class CertificateAccessorAES extends CertificateAccessor {

    /**
     * Constructor
     * @param context
     */
    protected CertificateAccessorAES(Context context) {
        super(context);
    }

    @Override
    public void installCertificate(byte[] data, String type, String name, String password, boolean showPassword, int credentialUsage) throws RevivalException {
        verifyCertificate(data, type);

        try {
            // This repeats verifyCertificate's pfx/p12 test, ignoring case, so "P12" becomes
            // "PKCS12"; the only other type verifyCertificate accepts is "cert", which is
            // installed as "CERT".
            String certType = (type.equalsIgnoreCase("pfx") || type.equalsIgnoreCase("p12")) ? "PKCS12" : "CERT";
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
            SecurityPolicy policy = edm.getSecurityPolicy();
            // Storage available ?
            int status = policy.getCredentialStorageStatus();
            // Any status other than 1 blocks installation; only status 3 gets the passcode
            // message.
            if(status != 1) {
                String message = "Key Store is locked. Certificate can not be installed";
                // PIN required ?
                if(status == 3) {
                    message = "A passcode must be present on the device to install certificates";
                }
                throw new RevivalException(message);
            }
            if(!policy.installCertificate(certType, data, name, password)) {
                throw new RevivalException("Failed to install certificate");
            }
        }
        catch(Exception ex) {
            // This also catches the RevivalExceptions thrown above, so callers receive them
            // wrapped as the cause of a new RevivalException.
            throw new RevivalException(ex);
        }
    }

    @Override
    public void deleteCertificate(String alias) throws RevivalException {
        if(alias == null || alias.length() == 0) {
            throw new RevivalException("Certificate alias/name must be provided");
        }

        try {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            SecurityPolicy policy = edm.getSecurityPolicy();

            int status = policy.getCredentialStorageStatus();
            if(status != 1) {
                throw new RevivalException("Credential storage not available");
            }

            // Matching ignores case and user certificates are searched first, so an alias found in
            // both lists is removed as a user certificate.
            List<String> userCerts = policy.getInstalledCertificateNames("USRCERT_");
            List<String> caCerts = policy.getInstalledCertificateNames("CACERT_");

            String certType = null;

            // User cert ?
            for(String c : userCerts) {
                if(c.equalsIgnoreCase(alias)) {
                    certType = "USRCERT_";
                    break;
                }
            }

            // Other cert ?
            if(certType == null) {
                for(String c : caCerts) {
                    if(c.equalsIgnoreCase(alias)) {
                        certType = "CACERT_";
                        break;
                    }
                }
            }

            // Any found ?
            if(certType == null) {
                throw new RevivalException("Certificate '" + alias + "' not found on device");
            }

            // Delete it
            if(!policy.removeCertificate(alias, certType)) {
                throw new RevivalException("Failed to delete certificate '" + alias + "'");
            }
        }
        catch(SecurityException ex) {
            // Only SecurityException is converted here; the RevivalExceptions thrown above reach
            // the caller unwrapped.
            throw new RevivalException("Failed to delete certificate: " + ex.getMessage());
        }
    }

}
