package se.selmerex.revival.plugin.deployment.certificate;

import android.text.TextUtils;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.RevivalException;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

/**
 * Represent a request and reply with a CA
 *
 */
public class EnrollWithCA {

    private String enrollmentType;
    private String url;
    private String caIdent;
    private String subject;
    private String subjectAltName;
    private String challenge;
    private int keySize;
    private boolean digitalSignature;
    private boolean keyEncipherment;
    private String pkcs12Password;

    /**
     * Construct instance with parameters to use
     * @param enrollmentType type of enrollment scep|cmp
     * @param url enrollment URL
     * @param caIdent CA identifier
     * @param subject requested / given subject.
     * @param subjectAltName requested / given subject alternative name
     * @param challenge challenge token
     * @param keySize requested / given key size
     * @param digitalSignature requested / given digitalSignature
     * @param keyEncipherment requested / given keyEncipherment
     * @param pkcs12password password to use when protecting private key material
     * @throws RevivalException
     */
    private EnrollWithCA(
            String enrollmentType,
            String url,
            String caIdent,
            String subject,
            String subjectAltName,
            String challenge,
            int keySize,
            boolean digitalSignature,
            boolean keyEncipherment,
            String pkcs12password) throws RevivalException {
        this.enrollmentType = enrollmentType;
        // Only the enrollment type and URL are required. All other values may be null or empty and
        // are serialized as given.
        if(enrollmentType == null || enrollmentType.length() == 0) {
            throw new RevivalException("Enrollment type must be provided");
        }
        this.url = url;
        if(url == null || url.length() == 0) {
            throw new RevivalException("CA/RA URL must not be empty");
        }
        this.caIdent = caIdent;
        this.subject = subject;
        this.subjectAltName = subjectAltName;
        this.challenge = challenge;
        this.keySize = keySize;
        this.digitalSignature = digitalSignature;
        this.keyEncipherment = false; // Always disabled, regardless of request
        this.pkcs12Password = pkcs12password;
    }

    /**
     * Constructs a request instance to send to the CA/RA
     * @param enrollmentType type of enrollment scep|cmp
     * @param url enrollment URL
     * @param caIdent CA identifier
     * @param subject requested / given subject.
     * @param subjectAltName requested / given subject alternative name
     * @param challenge challenge token
     * @param keySize requested / given key size
     * @param digitalSignature requested / given digitalSignature
     * @param keyEncipherment requested / given keyEncipherment
     * @param pkcs12Password password to use when protecting private key material
     * @return instance ready to process
     * @throws RevivalException
     */
    public static EnrollWithCA createRequest(
            String enrollmentType,
            String url,
            String caIdent,
            String subject,
            String subjectAltName,
            String challenge,
            int keySize,
            boolean digitalSignature,
            boolean keyEncipherment,
            String pkcs12Password) throws RevivalException {
        // The keyEncipherment argument has no effect, because the constructor always stores false.
        return new EnrollWithCA(
                enrollmentType, url, caIdent, subject, subjectAltName, challenge,
                keySize, digitalSignature, keyEncipherment, pkcs12Password);
    }

    /**
     * Process response from CA
     * @param responseXml
     * @return certificate data
     * @throws RevivalException
     */
    public byte[] processResponse(String responseXml) throws RevivalException {
        byte[] certificate = null;
        try {
            String pkiStatus = "";
            String failInfo = "";
            String messageType = "";

            // The reply must contain an enrollmentresponse element. Without one, the text and code
            // attribute of a result element are reported if present, otherwise a generic message.
            Element xml = Xml.stringToElement(responseXml);

            // Check response
            Element response = Xml.findFirstElementByName("enrollmentresponse", xml);
            if(response == null) {
                // Errors we can report ?
                String errorMessage = null;
                response = Xml.findFirstElementByName("result", xml);
                if(response != null) {
                    errorMessage = Xml.getElementTextValue(response);
                    if(!TextUtils.isEmpty(errorMessage)) {
                        // For example, a result element with code 12 and text "Bad challenge"
                        // gives "Bad challenge (12)".
                        errorMessage += " (" + response.getAttribute("code") + ")";
                    }
                }
                if(TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "Unexpected xml response received";
                }
                throw new Exception("Certificate enrollment failed: " + errorMessage);
            }

            // Iterate through the response data
            NodeList nodes = response.getChildNodes();
            // Only element children with content are read, and the value is the first child's
            // text. Names are lowercased, so tags match regardless of case, and a repeated tag
            // overwrites the earlier value.
            for(int i = 0; i < nodes.getLength(); i++) {
                Node current = nodes.item(i);
                if(current.getNodeType() == Node.ELEMENT_NODE && current.hasChildNodes()) {
                    String type = current.getNodeName().toLowerCase(Locale.getDefault());
                    //noinspection ConstantConditions
                    String value = current.getFirstChild().getNodeValue();
                    if(type.equals("certificate")) {
                        if(value != null && value.length() > 0) {
                            // The certificate is Base64-decoded. An empty value leaves any
                            // certificate read earlier in place.
                            certificate = Util.decodeBase64(value);
                        }
                    } else if(type.equals("pkistatus")) {
                        pkiStatus = value;
                    } else if(type.equals("failinfo")) {
                        failInfo = value;
                    } else if(type.equals("messagetype")) {
                        messageType = value;
                    }
                }
            }

            // Check status reply
            if(!pkiStatus.equalsIgnoreCase("success")) {
                String statusError = "Unknown enrollment status: " + pkiStatus;
                if(pkiStatus.equalsIgnoreCase("failure")) {
                    statusError = "Enrollment failed";
                } else if(pkiStatus.equalsIgnoreCase("pending")) {
                    statusError = "Enrollment is pending";
                }
                if(failInfo.length() > 0) {
                    // For example, a failure with failInfo "badRequest" gives "Enrollment failed
                    // (badRequest)".
                    statusError += " (" + failInfo + ")";
                }
                throw new Exception(statusError);
            }

            // Check message type
            if(!messageType.equalsIgnoreCase("cert_rep")) {
                throw new Exception("Expected message type 'CERT_REP', got '" + messageType + "'");
            }

            // Certificate received ?
            if(certificate == null || certificate.length == 0) {
                throw new Exception("No certificate found in response");
            }
        }
        catch(Exception ex) {
            // All failures, including the explicit Exceptions above, reach the caller as
            // RevivalException.
            throw new RevivalException(ex);
        }
        return certificate;
    }

    /**
     * Convert instance to an XML block
     * @return
     */
    public String toXml() {
        // Every field is emitted in this order even when null or empty. The PKCS12 password is
        // written into the XML as plain text.
        StringBuilder block = new StringBuilder();
        block.append(Xml.toXmlNode("enrollmenttype", enrollmentType));
        block.append(Xml.toXmlNode("url", url));
        block.append(Xml.toXmlNode("caident", caIdent));
        block.append(Xml.toXmlNode("subject", subject));
        // Alternative names become child elements of subjectaltname, or an empty node when there
        // are none.
        block.append(Xml.toXmlNode("subjectaltname", subjectAltNameAsXml()));
        block.append(Xml.toXmlNode("challenge", challenge));
        block.append(Xml.toXmlNode("keysize", keySize));
        block.append(Xml.toXmlNode("digitalsignature", digitalSignature));
        block.append(Xml.toXmlNode("keyencipherment", keyEncipherment));
        block.append(Xml.toXmlNode("pkcs12password", pkcs12Password));
        return Xml.toXmlNode("enrollwithca", block.toString());
    }


    /**
     * Assume that the subjectAltName has one of the following formats:
     * - One name per line
     * - One name per semicolon
     * - One name
     * 	 Each name will have the format attribute:value, where attribute
     * 	 is one of upn, email, dns, uri, dir or ip
     * @return Formated subject alternative names as XML
     */
    private String subjectAltNameAsXml() {
        //
    	// Blank ?
    	//
        if(TextUtils.isEmpty(subjectAltName)) {
            // A null or empty value produces no child elements.
            return "";
        }
        //
        // Supported attribute names
        //
        String [] names = {"upn", "email", "dns", "uri", "dir", "ip"};
        StringBuilder altNameBlock = new StringBuilder();
        //
        // Split into individual alt.names
        //
        subjectAltName = subjectAltName.replace("\r", "");
        String [] altNames;
        // Newlines take precedence, so a multi-line value is never split on semicolons.
        if(subjectAltName.indexOf('\n') != -1) {
            //
            // Each line contains one altName
            //
            altNames = subjectAltName.split("\n");
        } else if(subjectAltName.indexOf(';') != -1) {
            //
            // Each part ends with semicolon
            //
            altNames = subjectAltName.split(";");
        } else {
            // A single entry ?
            altNames = new String[] { subjectAltName };
        }
        if(altNames != null && altNames.length > 0) {
            for(String altName : altNames) {
                //
                // Trim
                //
                altName = altName.trim();
                if(!TextUtils.isEmpty(altName)) {
                    //
                    // Split into name and value at the colon
                    //
                    int i = altName.indexOf(':');
                    // The entry is split at the first colon, so a value may itself contain colons.
                    // For example, "dns: host1 ; upn: user1" gives a dns node with host1 and a upn
                    // node with user1.
                    if(i != -1 && i < altName.length()) {
                        String name = altName.substring(0, i);
                        name = name.trim();
                        String value = altName.substring(i + 1);
                        value = value.trim();
                        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                            //
                            // Okay for it type ?
                            //
                        	for (String s : names) {
                        		// Attribute names are matched ignoring case but emitted with their
                        		// original casing. Unsupported names, entries without a colon and
                        		// entries with an empty name or value are skipped.
                        		if (s.equalsIgnoreCase(name)) {
	                                //
	                                // Add it to output block
	                                //
	                                altNameBlock.append(Xml.toXmlNode(name, value));	                                
	                                break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return altNameBlock.toString();
    }
}
