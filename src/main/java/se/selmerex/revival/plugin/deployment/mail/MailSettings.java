package se.selmerex.revival.plugin.deployment.mail;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.RevivalException;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

/**
 * A MailSettings object stores the fields that define the client side mail settings
 * as well as other related account settings.
 */
public class MailSettings {
	
	public static final int ALL_FIELDS = 0xFF;
	public static final int NO_FIELDS  = 0x00;
	public static final int ACCOUNT_FIELDS = 0x10;
	public static final int LICENSE_FIELDS = 0x20;
	
	public int validFields = ALL_FIELDS;
	
	public String userId = null;
	public String password = null;
	public String email = null;
	public String domain = null;
	public String server = null;
	public String licenseKey = null;
	public String licenseExtraInfo = null;
	public int emailAgeFilter = 3;
	
	public boolean allowAnyServerCert = true;
	public boolean useSSL = true;
	public boolean savePassword = true;
	public boolean applyLicence = false;
	public boolean forceSilent = false;
	
	/* Exchange specific */
	public boolean suppressUI = false;
	
	public boolean syncWhenRoaming = false;
	public boolean sendMailItemsImmediately = true;
	public boolean enableNonLocalCrossPollination = false;
	public int offPeakFrequency = -2;
	public int peakFrequency = -2;
	public int peakStartTime = 0; // 00:00
	public int peakEndTime = 0; // 00:00
	public int peakDays = 0; // None
	
	public boolean emailEnabled = true;
	public int emailBodyTruncation = 0;
	
	public int calendarAgeFilter = 3;
	
	public boolean calendarEnabled = true;
	public boolean contactsEnabled = true;
	public boolean tasksEnabled = true;
	public boolean notesEnabled = true;
	
	public long accountId = -1;
	public String accountName = null;
	public boolean isDefault = true;
	public String senderName = null;
	public String signature = null;
	
	public String certificateName = null;
	public String certificateType = null;
	public String certificatePassword = null;
	public byte[] certificateData = null;
	
	/* ENDOF Exchange */
	
	public MailSettings() {
		super();
	}
	
	
	/**
	 * Creates a MailSettings object based on the settings in the
	 * specified provisioning settings (XML).
	 * The method throws a RevivalException if the provisioning doc
	 * is invalid.
	 * @param provisioningDoc
	 * @return
	 * @throws RevivalException
	 */
	public static MailSettings fromXml (String provisioningDoc) throws RevivalException {
		MailSettings mS = new MailSettings();
		
		try {
			Element wapElem = Xml.stringToElement(provisioningDoc);
			Element charElem = Xml.findFirstElementByPath("wap-provisioningdoc/characteristic", wapElem);
			if (charElem == null) {
				throw new RevivalException("Invalid provisioning document");
			}
			
			NodeList charNodes = charElem.getElementsByTagName("characteristic");
			int charNodeCount = charNodes.getLength(); 
			if (charNodeCount == 0) {
				throw new RevivalException("No settings contained in provisioning document");
			}
			
			for (int i=0; i < charNodeCount; i++) {
				Node node = charNodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					charElem = (Element)node;
					String type = charElem.getAttribute("type");
					
					if (type.equalsIgnoreCase("connection")) {
						parseConnection(charElem, mS);
					} else if (type.equalsIgnoreCase("settings")) {
						parseSettings(charElem, mS);
					} else if (type.equalsIgnoreCase("mail")) {
						parseMail(charElem, mS);
					} else if (type.equalsIgnoreCase("calendar")) {
						parseCalendar(charElem, mS);
					} else if (type.equalsIgnoreCase("contacts")) {
						parseContacts(charElem, mS);
					} else if (type.equalsIgnoreCase("tasks")) {
						parseTasks(charElem, mS);
					} else if (type.equalsIgnoreCase("notes")) {
						parseNotes(charElem, mS);
					} else if (type.equalsIgnoreCase("certificate")) {
						parseCertificate(charElem, mS);
					}
				}
			}
		} catch (Exception ex) {
			throw new RevivalException(ex);
		}
		
		return mS;
	}
	
	
	public void updateCertificateInfo (String name, String type, String password, byte[] data) {
		certificateName = name;
		certificateType = type;
		certificatePassword = password;
		certificateData = data;
	}
	
	
	private static HashMap<String, String> getParameters (Element characteristicElement) throws RevivalException {
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		try {
			NodeList parmList = characteristicElement.getElementsByTagName("parm");
			int parmCount = parmList.getLength();
			for (int j=0; j < parmCount; j++) {
				Node nParm = parmList.item(j);
				if (nParm.getNodeType() == Node.ELEMENT_NODE) {
					Element elemParm = (Element)nParm;
					String name = elemParm.getAttribute("name");
					String value = elemParm.getAttribute("value");
					if ((name != null) && (value != null)) {
						name = name.toLowerCase();
						parameters.put(name, value);
					}
				}
			}
		} catch (Exception ex) {
			throw new RevivalException(ex);
		}
		
		return parameters;
	}
	
	
	private static void parseConnection (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		mS.domain = parameters.get("domain");
		mS.server = parameters.get("server");
		mS.userId = parameters.get("user");
		mS.password = parameters.get("password");
		
		String savePwd = parameters.get("savepassword");
		if (savePwd != null) {
			mS.savePassword = (savePwd.charAt(0) == '1');
		}
		
		String useSsl = parameters.get("usessl");
		if (useSsl != null) {
			mS.useSSL = (useSsl.charAt(0) == '1');
		}
	}
	
	private static void parseSettings (Element charElem, MailSettings mS) throws RevivalException {
		final String[] DAY_NAMES = new String[] { "sun", "mon", "tue", "wed", "thr", "fri", "sat" };
		
		int pds = 0;
		HashMap<String, String> parameters = getParameters(charElem);
		
		mS.accountName = parameters.get("accountname");
		
		String temp = parameters.get("syncwhenroaming");
		if (temp != null) {
			mS.syncWhenRoaming = temp.charAt(0) == '1';
		}
		
		temp = parameters.get("sendmailitemsimmediately");
		if (temp != null) {
			mS.sendMailItemsImmediately = temp.charAt(0) == '1';
		}
		
		temp = parameters.get("enablenonlocalcrosspollination");
		if (temp != null) {
			mS.enableNonLocalCrossPollination = temp.charAt(0) == '1';
		}
		
		temp = parameters.get("offpeakfrequency");
		if (temp != null) {
			mS.offPeakFrequency = Integer.parseInt(temp);
		}
		
		temp = parameters.get("peakfrequency");
		if (temp != null) {
			mS.peakFrequency = Integer.parseInt(temp);
		}
		
		temp = parameters.get("peakstarttime");
		if ((temp != null) && (temp.length() >= 4)) {
			int h = Integer.parseInt(temp.substring(0, 2));
			int m = Integer.parseInt(temp.substring(2, 4));
			mS.peakStartTime = (m << 16) | h;
		}
		
		temp = parameters.get("peakendtime");
		if ((temp != null) && (temp.length() >= 4)) {
			int h = Integer.parseInt(temp.substring(0, 2));
			int m = Integer.parseInt(temp.substring(2, 4));
			mS.peakEndTime = (m << 16) | h;
		}
		
		/* Build bitmask for peak days. Sunday becomes bit 0 and
		 * a day is set when its value starts with '1'. */
		for (int i=0; i < DAY_NAMES.length; i++) {
			temp = parameters.get(DAY_NAMES[i]);
			if ((temp != null) && (temp.charAt(0) == '1')) {
				pds |= (1 << i);
			}
		}
		mS.peakDays = pds;
	}
	
	private static void parseMail (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		mS.email = parameters.get("email");
		mS.senderName = parameters.get("sendername");
		mS.signature = parameters.get("signature");
		
		String temp = parameters.get("emailagefilter");
		if (temp != null) {
			mS.emailAgeFilter = Integer.parseInt(temp);
		}
		
		temp = parameters.get("enabled");
		if (temp != null) {
			mS.emailEnabled = temp.charAt(0) == '1';
		}
		
		temp = parameters.get("mailbodytruncation");
		if (temp != null) {
			mS.emailBodyTruncation = Integer.parseInt(temp);
		}
	}
	
	private static void parseCalendar (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		String temp = parameters.get("calendaragefilter");
		if (temp != null) {
			mS.calendarAgeFilter = Integer.parseInt(temp);
		}
		
		temp = parameters.get("enabled");
		if (temp != null) {
			mS.calendarEnabled = temp.charAt(0) == '1';
		}
	}
	
	private static void parseContacts (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		String temp = parameters.get("enabled");
		if (temp != null) {
			mS.contactsEnabled = temp.charAt(0) == '1';
		}
	}
	
	private static void parseTasks (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		String temp = parameters.get("enabled");
		if (temp != null) {
			mS.tasksEnabled = temp.charAt(0) == '1';
		}
	}
	
	private static void parseNotes (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		String temp = parameters.get("enabled");
		if (temp != null) {
			mS.notesEnabled = temp.charAt(0) == '1';
		}
	}
	
	private static void parseCertificate (Element charElem, MailSettings mS) throws RevivalException {
		HashMap<String, String> parameters = getParameters(charElem);
		
		mS.certificateName = parameters.get("name");
		mS.certificateType = parameters.get("type");
		mS.certificatePassword = parameters.get("password");
		
		String temp = parameters.get("data");
		if ((temp != null) && (temp.length() > 0)) {
			mS.certificateData = Util.decodeBase64(temp);
		}
	}
	
}
