/*
 * Installs certificates silently through SonyDeviceAdminCreator; CertificateAccessor.newInstance
 * returns this subclass when Compability.isXperiaForBusinessAvailable is true. Installation
 * requires a PIN or password keyguard and checks the credential usage allowed for the certificate
 * type. It passes a signed certificate from Util.getSonySignedCertificate and turns the integer
 * result into text with certificateError. Removal is accepted but does nothing.
 */
package se.selmerex.revival.plugin.deployment.certificate;

import android.content.Context;

import se.selmerex.revival.RevivalException;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.Sony.SonyDeviceAdminCreator;
import se.selmerex.util.Util;

/**
 * Manages certificates on the device
 *
 */
class CertificateAccessorXPS extends CertificateAccessor {

    protected CertificateAccessorXPS(Context context) {
        super(context);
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
    @Override
    public void installCertificate(byte[] data, String type, String name, String password, boolean showPassword, int credentialUsage) throws RevivalException {
        verifyCertificate(data, type);
    	
        // This is created outside the try, so a failure here reaches the caller as thrown rather
        // than wrapped.
        SonyDeviceAdminCreator admin = SonyDeviceAdminCreator.newInstance(context); 
                		
        try {
            if(Util.isKeyguardSecureWithPinOrPassword(context)) {
                int result;
                boolean clear = true;
                // P12 ?
                if(type.equalsIgnoreCase("pfx") || type.equalsIgnoreCase("p12")) {
                	// CU given ?
                	if(credentialUsage == INVALID_SELECTION) {
                		throw new RevivalException("Credential usage can be vpn_app, wi-fi or e-mail");
                	}
                    // Import it
                    result = admin.installCertFromPkcs12(data, name, password, credentialUsage, clear, Util.getSonySignedCertificate(context, "install_app_silently.cer"));
                } else {
                	// CU given ?
                	if(credentialUsage == INVALID_SELECTION || credentialUsage == 2) {
                		throw new RevivalException("Credential usage can be vpn_app or wi-fi");
                	}
                    // Import CA certificate :
                    result = admin.installCertFromDer(data, credentialUsage, clear, Util.getSonySignedCertificate(context, "install_app_silently.cer"));
                }

                // A non-zero code throws with the mapped text plus the name, for example -2 gives
                // "CERTIFICATE_INSTALLATION_LOCKED myCert". A code outside -4..0 maps to empty
                // text, leaving just " myCert".
                String message = certificateError(result);
                if (result != 0) {
                    throw new RevivalException(message + " " + name);
                }
 
                Engine engine = Engine.getInstance();
                if(engine != null) {
                    engine.writeToRevivalLog(5, name + " " + message, getClass().getSimpleName());
                }
            } else {
            	throw new RevivalException("Secure device with PIN or Password");
            }
        }
        catch(Exception ex) {
            throw new RevivalException(ex);
        }
    }

	/**
	 * This overrides the base method, which always throws, with one that returns without acting
	 * for any alias.
	 */
	@Override
	public void deleteCertificate(String alias) throws RevivalException {
	}
	
	/**
	 * Maps the admin result codes -4 through 0 to constant-style names; any other code yields an
	 * empty string.
	 */
	private String certificateError(int error) {
		String message = "";
		switch (error) {
		case -4:
			message = "CERTIFICATE_INSTALLATION_CERTPATH_INVALID";
			break;
		case -1:
			message = "CERTIFICATE_INSTALLATION_FAILED";
			break;
		case -2:
			message = "CERTIFICATE_INSTALLATION_LOCKED";
			break;
		case 0:
			message = "CERTIFICATE_INSTALLATION_SUCCESS";
			break;
		case -3:
			message = "CERTIFICATE_INSTALLATION_USER_CANCELLED";
			break;
		default:
			break;
		}
		return message;
	}

}
