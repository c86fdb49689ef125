package se.selmerex.revival.plugin.deployment.certificate;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.text.TextUtils;

import javax.security.cert.X509Certificate;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.util.Certificate;
import se.selmerex.util.Util;

/**
 * Manages certificates on the device
 *
 */
public class CertificateAccessor {

    //
    // A selection resulted in an invalid value
    //
    int INVALID_SELECTION = -1;

    /**
     * Context container
     */
    protected Context context = null;

    /**
     * Construct instance with a context
     * @param context
     */
    protected CertificateAccessor(Context context) {
        this.context = context;
    }

    /**
     * Factory method to create an instance based on available functionality
     * @param context
     *            Context container
     * @return accessor instance
     * @throws RevivalException
     */
    public static CertificateAccessor newInstance(Context context) throws RevivalException {
        // KNOX ?
        if (Compability.isSamsungKnoxAvailable(context)) {
            // Knox is checked before Xperia, so a device that reports both gets the Knox accessor.
            return new CertificateAccessorAES(context);
        } else if (Compability.isXperiaForBusinessAvailable()) {
            return new CertificateAccessorXPS(context);
        }

        // Native method fallback
        if (Compability.isIceCreamSandwichOrLater()) {
            // The base accessor is used only when neither vendor API is present. Older releases
            // get an exception instead of an instance, so callers must handle RevivalException and
            // never receive null.
            return new CertificateAccessor(context);
        }

        // Restriction
        throw new RevivalException("Certificates must be installed manually on this device");
    }

    /**
     * Validate attributes of a credential
     * @param data
     *            credential data
     * @param type
     *            credential type
     * @throws RevivalException
     */
    protected void verifyCertificate(byte[] data, String type) throws RevivalException {
        // Only the data and type are checked here; name and password may be null or empty.
        if(data == null || data.length == 0) {
            throw new RevivalException("No valid certificate data found");
        }
        if(type == null) {
            throw new RevivalException("Certificate type is not supplied");
        }
        String certType = type.toLowerCase();
        // The type match ignores case, so "PFX" passes and "der" fails. Every accessor treats any
        // accepted type other than pfx or p12 as a CA certificate.
        if(!certType.equals("cert") && !certType.equals("pfx") && !certType.equals("p12")) {
            throw new RevivalException("Certificate type is invalid");
        }
    }

    /**
     * Install certificate to local device keystore
     * @param data certificate data
     * @param type certificate type
     * @param name alias or common name of certificate
     * @param password password needed for import
     * @param showPassword show the password in the install notification
     * @param credentialUsage credential usage type
     * @throws RevivalException
     */
    public void installCertificate(byte[] data, String type, String name, String password, boolean showPassword, int credentialUsage) throws RevivalException {
    	// Validation runs first, so bad input fails before any device admin lookup.
    	verifyCertificate(data, type);

        boolean success = false;
        try {
            //
            // Device or profile owner ?
            //
            DeviceAdmin admin = DeviceAdminCreator.newInstance(context);
            // Silent installation happens only when the app is device or profile owner. Otherwise
            // the user must confirm through the KeyChain install screen.
            if(admin.isRevivalDeviceOwner() || admin.isRevivalProfileOwner()) {
                // P12 ?
                if(type.equalsIgnoreCase("pfx") || type.equalsIgnoreCase("p12")) {
                    // Import it
                    Certificate.CertificateKeyPair keyPair = Certificate.fromPKCS12ByteArray(data, password);
                    // The PKCS12 must contain at least one certificate, because the pre-Nougat
                    // branch reads certs[0].
                    java.security.cert.X509Certificate[] certs = keyPair.getCertificates();
                    // Nougat ?
                    if(Compability.isNougatOrLater()) {
                        // Nougat and later receive the whole chain. Older releases get only the
                        // first certificate.
                        success = admin.installKeyPair(keyPair.getPrivateKey(), certs, name, true);
                    } else {
                        success = admin.installKeyPair(keyPair.getPrivateKey(), certs[0], name);
                    }
                    // Failed ?
                    if(!success) {
                        String message = "Failed to install Certificate ";
                        // If the keyguard is not secured with a PIN or password, the user is told
                        // to secure it. Otherwise they are told to contact the admin.
                        message += Util.isKeyguardSecureWithPinOrPassword(context) ? "inform your admin" : "Secure device with PIN or password";
                        throw new RevivalException(message);
                    }

                    Engine engine = Engine.getInstance();
                    if(engine != null) {
                        // This log line is reached only after a successful install, so success is
                        // always true here.
                        engine.writeToRevivalLog(5, "Certificate " + name + " installed " + success, getClass().getSimpleName());
                    }
                } else {
                    // Import CA certificate
                    admin.installCaCert(data);
                }
            }
            // Interactive installation ?
            else {
                // Use KeyChain
                Intent intent = KeyChain.createInstallIntent();
                // Required by receiver
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // PKCS12 file ?
                boolean isP12 = false;
                if(type.equalsIgnoreCase("pfx") || type.equalsIgnoreCase("p12")) {
                    // PKCS12 bytes are passed as they are. CA data is parsed as X509 first, so
                    // malformed certificate bytes fail here, before any notification is shown.
                    intent.putExtra("PKCS12", data);
                    isP12 = true;
                } else {
                    // Import as CA certificate
                    X509Certificate cert = X509Certificate.getInstance(data);
                    intent.putExtra("CERT", cert.getEncoded());
                }

                // A name ?
                if(!TextUtils.isEmpty(name)) {
                    intent.putExtra("name", name);
                }

                // Create a notification
                String note = "";
                // The password hint is added only for PKCS12. With showPassword set, the password
                // appears as plain text in the notification.
                if(isP12) {
                    // Empty password ?
                    if(showPassword) {
                        if(TextUtils.isEmpty(password)) {
                            note += ResourceLocator.getString(context, "blank_password") + ". ";
                        } else {
                            note += String.format(ResourceLocator.getString(context, "with_password"), password) + ". ";
                        }
                    } else {
                        note += ResourceLocator.getString(context, "possibly_password") + ". ";
                    }
                }
                note += ResourceLocator.getString(context, "press_to_continue") + ".";
                // Nothing is installed at this point. Installation completes only if the user taps
                // the notification, so this method returns without knowing the outcome.
                UserInteract.setNotification(context,
                        UserInteract.ID_CERT_INSTALL,
                        ResourceLocator.getString(context, "certificate_install_request"), note, 0, intent);
            }
        }
        catch(Exception ex) {
            // Every failure, including the RevivalExceptions thrown above, is passed into a new
            // RevivalException.
            throw new RevivalException(ex);
        }
    }

	public void deleteCertificate(String alias) throws RevivalException {
		// The base accessor cannot remove certificates, so this always throws.
		throw new RevivalException("Removal of certificates not supported on this device");
	}

}
