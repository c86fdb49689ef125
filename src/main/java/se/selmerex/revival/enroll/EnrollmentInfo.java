/*
 * Holds the settings for one enrollment: its type, the server address, the credentials, and the
 * auto and silent flags. An instance can be built by the constructors or filled from a bundle of
 * string and boolean keys by fromBundle. It can also be passed between components as a Parcelable.
 * validate checks that the fields the chosen type needs are present, and toCredentialsXml turns
 * the credentials into the XML fragment for that type. writeToParcel and readFromParcel must keep
 * the same field order.
 */
package se.selmerex.revival.enroll;

import android.annotation.TargetApi;
import android.os.BaseBundle;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import se.selmerex.revival.Credentials;
import se.selmerex.util.Xml;

public class EnrollmentInfo implements Parcelable
{
	/**
	 * EnrollmentSetupInfo flag indicating if "cancel" should be allowed during enrollment.
	 */
	public static final String EXTRA_ALLOW_CANCEL = "enrollment.allow.cancel";
	/**
	 * EnrollmentSetupInfo flag indicating if user may change enrollment type during enrollment.
	 */
	public static final String EXTRA_ALLOW_CHANGE_METHOD = "enrollment.allow.change.method";
	/**
	 * EnrollmentSetupInfo
	 */
	public final static String EXTRA_ENROLLMENT_INFO = "se.selmerex.revival.extra.enrollment_info";

	/**
	 * Should be the server URI to Revival server.
	 */
	private final static String SDM_SERVER_URI = "sdm_server_url";
	/**
	 * Username to enroll as when using enrollment by user name/password.
	 */
	private final static String SDM_USERNAME = "sdm_username";
	/**
	 * Password or PIN used to enroll, depending on how registration is performed.
	 */
	private final static String SDM_PASSWORD = "sdm_password";
	/**
	 * Domain, if used.
	 */
	private final static String SDM_DOMAIN = "sdm_domain";
	/**
	 * Flag indicating that a silent enrollment should be done.
	 */
	private final static String SDM_SILENT_ENROLL = "sdm_silent_enroll";
	/**
	 * Auto enroll flag.
	 */
	private final static String SDM_AUTO_ENROLL = "sdm_auto_enroll";
	/**
	 * Enrollment type as a string, "server" or "companycode". Any other value keeps the
	 * default enrollment type.
	 */
	private final static String SDM_ENROLLMENT_TYPE = "sdm_enrollment_type";

	/**
	 * Enrollment type values. APPENROLL is the default of the no-argument constructor and the only
	 * type that toCredentialsXml sends as a full credentials block.
	 */
	public final static int ENROLL_TYPE_APPENROLL = 0;
	public final static int ENROLL_TYPE_COMPANYCODE = 1;
	public final static int ENROLL_TYPE_SERVER = 2;

	private int enrollmentType;
	private String serverAddress;
	private Credentials credentials;

	private boolean autoEnroll;
	private boolean silentEnroll;

	public EnrollmentInfo() {this (ENROLL_TYPE_APPENROLL);}

	public EnrollmentInfo(int enrollmentType) {
		// Defaults are an empty server address, a fresh Credentials object, and both flags off.
		this(enrollmentType, "", new Credentials(), false, false);
	}

	public EnrollmentInfo(int enrollmentType, String serverAddress, Credentials credentials, boolean autoEnroll, boolean silentEnroll)
	{
		this.enrollmentType = enrollmentType;
		this.serverAddress = serverAddress;
		this.credentials = credentials;
		this.autoEnroll = autoEnroll;
		this.silentEnroll = silentEnroll;
	}

	public int getEnrollmentType() {
		return enrollmentType;
	}

	public void setEnrollmentType(int enrollmentType) {
		this.enrollmentType = enrollmentType;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public void setServerAddress(String serverAddress)
	{
		this.serverAddress = serverAddress;
	}

	public Credentials getCredentials()
	{
		return credentials;
	}

	public void setCredentials(Credentials credentials)
	{
		this.credentials = credentials;
	}

	public boolean getAutoEnroll() {
		return autoEnroll;
	}

	public void setAutoEnroll(boolean autoEnroll) {
		this.autoEnroll = autoEnroll;
	}

	public boolean getSilentEnroll()
	{
		return silentEnroll;
	}

	/**
	 * Private, so after construction only fromBundle changes the silent flag.
	 */
	private void setSilentEnroll(boolean silentEnroll) { this.silentEnroll = silentEnroll; }

	/**
	 * True only when the server address and password are non-empty, and a user name is required
	 * for every type except SERVER. Example: type SERVER, address "host/revival", password "1234"
	 * and an empty user name gives true, while the same values with type COMPANYCODE give false.
	 */
	public boolean validate() {
		return !(
			TextUtils.isEmpty(getServerAddress()) ||
			TextUtils.isEmpty(getCredentials().getPassword()) ||
			(getEnrollmentType() != ENROLL_TYPE_SERVER && TextUtils.isEmpty(getCredentials().getUserName()))
		);
	}

	public String toCredentialsXml() {
		StringBuilder sb = new StringBuilder();

		// APPENROLL sends user name, password and domain inside a credentials element, and any
		// other type sends only the password as a pin node.
		if(enrollmentType == ENROLL_TYPE_APPENROLL) {
				sb.append("<credentials>");
				sb.append(Xml.toXmlNode("username", credentials.getUserName()));
				sb.append(Xml.toXmlNode("password", credentials.getPassword()));
				sb.append(Xml.toXmlNode("domain", credentials.getDomain()));

				sb.append("</credentials>");
		}
		else {
			sb.append(Xml.toXmlNode("pin", credentials.getPassword()));
		}

		return sb.toString();
	}

	private EnrollmentInfo(Parcel in) { readFromParcel(in); }

	private void readFromParcel(Parcel in) {
		// Reads in exactly the order writeToParcel writes: int type, string address, auto flag,
		// silent flag, then credentials. Changing one order without the other misreads the parcel.
		enrollmentType = in.readInt();
		serverAddress = in.readString();
		// The flags were written with writeValue, so they come back boxed and the cast unboxes
		// them.
		autoEnroll = (boolean) in.readValue(getClass().getClassLoader());
		silentEnroll = (boolean) in.readValue(getClass().getClassLoader());
		credentials = in.readParcelable(Credentials.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(getEnrollmentType());
		out.writeString(getServerAddress());
		out.writeValue(autoEnroll);
		out.writeValue(silentEnroll);
		out.writeParcelable(getCredentials(), flags);
	}

	public static final Parcelable.Creator<EnrollmentInfo> CREATOR = new
		Parcelable.Creator<EnrollmentInfo>()
	{
		@Override
		public EnrollmentInfo createFromParcel(Parcel parcel)
		{
			return new EnrollmentInfo(parcel);
		}

		@Override
		public EnrollmentInfo[] newArray(int i)
		{
			return new EnrollmentInfo[i];
		}
	};

	@TargetApi (22)
	@NonNull
	public static EnrollmentInfo fromBundle(BaseBundle bundle)
	{
		// A null bundle returns these defaults (type APPENROLL, empty address), so the result is
		// never null.
		EnrollmentInfo ei = new EnrollmentInfo();

		if(bundle != null) {
			// A missing type key yields "", which matches neither case below and so keeps
			// APPENROLL.
			String value = bundle.getString(SDM_ENROLLMENT_TYPE, "");

			int etype;

			if(value.equals("server")) {
				etype = ENROLL_TYPE_SERVER;
			}
			else if (value.equals("companycode")) {
				etype = ENROLL_TYPE_COMPANYCODE;
			}
			else {
				etype = ei.getEnrollmentType();
			}

			ei.setEnrollmentType(etype);
			// Each lookup passes the current value as its default, so an absent key leaves the
			// constructor default in place.
			ei.setServerAddress(bundle.getString(SDM_SERVER_URI, ei.getServerAddress()));
			ei.setAutoEnroll(bundle.getBoolean(SDM_AUTO_ENROLL, ei.getAutoEnroll()));
			ei.setSilentEnroll(bundle.getBoolean(SDM_SILENT_ENROLL, ei.getSilentEnroll()));

			// This is the Credentials object held by ei, so the setters below change ei directly.
			Credentials c = ei.getCredentials();

			c.setUserName(bundle.getString(SDM_USERNAME, c.getUserName()));
			c.setPassword(bundle.getString(SDM_PASSWORD, c.getPassword()));
			c.setDomain(bundle.getString(SDM_DOMAIN, c.getDomain()));
		}

		return ei;
	}
}
