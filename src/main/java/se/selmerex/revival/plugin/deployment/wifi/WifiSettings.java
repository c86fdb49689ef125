/*
 * Carries one Wi-Fi network change: the operation, SSID, security and EAP details, certificates
 * and proxy. WifiAccessor reads these fields, and its reflection path uses the two string methods
 * to turn EAP and phase-2 codes into field values.
 */
package se.selmerex.revival.plugin.deployment.wifi;

import java.util.List;

public class WifiSettings {
	
	public static final int CONFIG_TYPE_UNKNOWN = 0;
	public static final int CONFIG_TYPE_ADD = 1;
	public static final int CONFIG_TYPE_DELETE = 2;
	
	public static final int SECURITY_TYPE_UNKNOWN = 0;
	public static final int SECURITY_TYPE_NONE = 1;
	public static final int SECURITY_TYPE_WEP = 2;
	public static final int SECURITY_TYPE_WPA = 3;
	public static final int SECURITY_TYPE_EAP = 4;

	public static final int EAP_TYPE_UNKNOWN = 0;
	public static final int EAP_TYPE_NONE = 1;
	public static final int EAP_TYPE_PEAP = 2;
	public static final int EAP_TYPE_LEAP = 3;
	public static final int EAP_TYPE_TLS = 4;
	public static final int EAP_TYPE_TTLS = 5;
	public static final int EAP_TYPE_PWD = 6;
	public static final int EAP_TYPE_SIM = 7;
	public static final int EAP_TYPE_AKA = 8;
	public static final int EAP_TYPE_FAST = 9;
	
	public static final int AUTH_TYPE_UNKNOWN = 0;
	public static final int AUTH_TYPE_NONE = 1;
	public static final int AUTH_TYPE_PAP = 2;
	public static final int AUTH_TYPE_MSCHAP = 3;
	public static final int AUTH_TYPE_MSCHAPV2 = 4;
	public static final int AUTH_TYPE_GTC = 5;
	
	/**
	 * Defaults are UNKNOWN, and WifiAccessor only checks configType for ADD, so an unset
	 * configType is treated as a delete.
	 */
	public int configType = CONFIG_TYPE_UNKNOWN;
	public int securityType = SECURITY_TYPE_UNKNOWN;
	public int eapType = EAP_TYPE_UNKNOWN;
	public int authType = AUTH_TYPE_UNKNOWN;

	/**
	 * The alias fields feed the reflection path as keystore names, and the byte arrays feed the
	 * Jelly Bean MR2 path. An empty alias or null bytes means that certificate is skipped.
	 */
	public String caCertificateAlias = "";
	public byte[] caCertificateData = null;
	
	public String clientCertificateAlias = "";
	public String clientCertificatePassword = "";
	public byte[] clientCertificateData = null;
	
	public String username = "";
	public String anonymousUsername = "";
	public String ssid = "";
	public String password = "";
	public String proxyHost = "";
	/**
	 * A port of 0 means no proxy, even when proxyHost is set.
	 */
	public int proxyPort = 0;
	public List<String> proxyBypass = null;
	
	public boolean hidden = false;
	/**
	 * enableNetwork is passed as disableOthers to WifiManager.enableNetwork; leaveWifiOn false
	 * switches Wi-Fi off after the change.
	 */
	public boolean enableNetwork = true;
	public boolean leaveWifiOn = true;

	/**
	 * For example, eapType 5 returns TTLS; NONE, UNKNOWN and any unlisted code return an empty
	 * string.
	 */
	public String getEAPTypeAsString() {
		String eapType = "";
		switch (this.eapType) {
			case EAP_TYPE_AKA: eapType = "AKA"; break;
			case EAP_TYPE_FAST: eapType = "FAST"; break;
			case EAP_TYPE_LEAP: eapType = "LEAP"; break;
			case EAP_TYPE_PEAP: eapType = "PEAP"; break;
			case EAP_TYPE_PWD: eapType = "PWD"; break;
			case EAP_TYPE_SIM: eapType = "SIM"; break;
			case EAP_TYPE_TLS: eapType = "TLS"; break;
			case EAP_TYPE_TTLS: eapType = "TTLS"; break;
		}
		return eapType;
	}
	
	/**
	 * AUTH_TYPE_NONE, AUTH_TYPE_UNKNOWN and unlisted codes return an empty string; for example,
	 * authType 4 returns MSCHAPV2.
	 */
	public String AuthenticationTypeAsString() {
		String authType = "";
		switch (this.authType) {
			case AUTH_TYPE_GTC: authType = "GTC"; break;
			case AUTH_TYPE_MSCHAP: authType = "MSCHAP"; break;
			case AUTH_TYPE_MSCHAPV2: authType = "MSCHAPV2"; break;
			case AUTH_TYPE_PAP: authType = "PAP"; break;
		}
			
		return authType;
	}
}
